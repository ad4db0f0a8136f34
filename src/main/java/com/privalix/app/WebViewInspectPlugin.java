/*
 * Plugin exposing setEnabled to the web layer, which stores and applies the inspect flag.
 */
package com.privalix.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WebViewInspect")
public class WebViewInspectPlugin extends Plugin {

  @PluginMethod
  public void setEnabled(PluginCall call) {
    // A missing "enabled" value counts as false, so a call without it turns inspection off.
    Boolean enabled = call.getBoolean("enabled", false);
    WebViewInspectBootstrap.applyRuntime(getContext(), enabled);
    call.resolve();
  }
}
