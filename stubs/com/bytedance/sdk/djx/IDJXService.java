// Stand-in for the short-drama SDK (not rebuilt): the user service; it answers through callbacks.
package com.bytedance.sdk.djx;

import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXOthers;
import com.bytedance.sdk.djx.model.DJXUser;

public interface IDJXService {

    interface IDJXCallback<T> {
        void onSuccess(T data, DJXOthers others);
        void onError(DJXError error);
    }

    /** @param query {@code nonce=..&ouid=..&timestamp=..&sign=..} */
    void login(String query, IDJXCallback<DJXUser> callback);

    void logout(IDJXCallback<DJXUser> callback);
}
