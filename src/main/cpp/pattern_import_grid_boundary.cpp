// Grid-boundary detection behind com.elteren.patternimport.PatternImportGridBoundaryOpenCV.
//
// Canny edges are split by gradient direction into vertical and horizontal edge pixels and summed
// into one profile per axis. The autocorrelation of a profile gives candidate line pitches; the
// lattice of grid lines is then tracked peak by peak from the strongest peaks, the fullest run wins
// and a least-squares fit gives the first and last line (line centres) and the pitch. A run that stops
// more than half a cell before the image border while the crossing lines go on to it was cut by
// that border (a corner patch that starts inside the grid), so it gains the cut line.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

#include <algorithm>
#include <cmath>
#include <vector>

namespace {

const int MIN_PITCH = 4;
const int MAX_MISSES = 2;

struct Lines {
    double first = 0;
    double last = 0;
    double pitch = 0;
    int count = 0;
};

struct Edges {
    cv::Mat vertical;
    cv::Mat horizontal;
    long count = 0;
};

Edges findEdges(const cv::Mat &gray) {
    cv::Mat blurred, canny, dx, dy;
    cv::GaussianBlur(gray, blurred, cv::Size(3, 3), 0);
    cv::Canny(blurred, canny, 30, 90);
    cv::Sobel(blurred, dx, CV_16S, 1, 0);
    cv::Sobel(blurred, dy, CV_16S, 0, 1);
    cv::Mat ax = cv::abs(dx), ay = cv::abs(dy);
    Edges edges;
    edges.vertical = canny & (ax > ay);
    edges.horizontal = canny & (ax <= ay);
    edges.count = cv::countNonZero(canny);
    return edges;
}

// Edge pixels per column (dim 0) or per row (dim 1), smoothed twice with [1 2 1] / 4.
std::vector<double> profile(const cv::Mat &mask, int dim) {
    cv::Mat sum;
    cv::reduce(mask, sum, dim, cv::REDUCE_SUM, CV_64F);
    std::vector<double> p(sum.begin<double>(), sum.end<double>());
    for (double &v : p) v /= 255.0;
    for (int pass = 0; pass < 2; pass++) {
        std::vector<double> s(p.size());
        for (size_t i = 0; i < p.size(); i++) {
            s[i] = (p[i > 0 ? i - 1 : i] + 2 * p[i] + p[i + 1 < p.size() ? i + 1 : i]) / 4;
        }
        p.swap(s);
    }
    return p;
}

// Candidate pitches: the highest autocorrelation peak and its sub-multiples that peak too (thick
// lines every fifth or tenth cell make a multiple of the pitch the highest), each refined to a
// fraction of a pixel.
std::vector<double> candidatePitches(const std::vector<double> &p) {
    std::vector<double> pitches;
    int n = (int) p.size(), maxLag = n / 2;
    if (maxLag < MIN_PITCH + 1) return pitches;
    double mean = 0;
    for (double v : p) mean += v;
    mean /= n;
    std::vector<double> r(maxLag + 2, 0.0);
    for (int lag = MIN_PITCH - 1; lag <= maxLag + 1; lag++) {
        double sum = 0;
        for (int i = 0; i + lag < n; i++) sum += (p[i] - mean) * (p[i + lag] - mean);
        r[lag] = sum / (n - lag);
    }
    auto isPeak = [&](int lag) {
        return lag >= MIN_PITCH && lag <= maxLag && r[lag] > 0 && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1];
    };
    int best = -1;
    for (int lag = MIN_PITCH; lag <= maxLag; lag++) {
        if (isPeak(lag) && (best < 0 || r[lag] > r[best])) best = lag;
    }
    for (int d = 1; best > 0 && best / d >= MIN_PITCH; d++) {
        int centre = (int) std::lround(best / (double) d), found = -1;
        for (int lag = centre - 1; lag <= centre + 1; lag++) {
            if (isPeak(lag) && (found < 0 || r[lag] > r[found])) found = lag;
        }
        if (found < 0 || r[found] < 0.25 * r[best]) continue;
        double a = r[found - 1], b = r[found], c = r[found + 1], denominator = a - 2 * b + c;
        pitches.push_back(found + (denominator < 0 ? 0.5 * (a - c) / denominator : 0));
    }
    return pitches;
}

// Strength and centre of the strongest peak within [from, to].
bool peakIn(const std::vector<double> &p, double from, double to, double &strength, double &centre) {
    int lo = std::max(0, (int) std::floor(from)), hi = std::min((int) p.size() - 1, (int) std::ceil(to));
    if (lo > hi) return false;
    int top = lo;
    for (int i = lo; i <= hi; i++) if (p[i] > p[top]) top = i;
    double weight = 0, moment = 0;
    for (int i = lo; i <= hi; i++) {
        double w = std::max(0.0, p[i] - 0.5 * p[top]);
        weight += w;
        moment += w * i;
    }
    strength = p[top];
    centre = weight > 0 ? moment / weight : top;
    return true;
}

// Least-squares line positions = origin + index * pitch.
void fit(const std::vector<std::pair<int, double>> &found, double &origin, double &pitch) {
    if (found.size() < 2) {
        origin = found[0].second - found[0].first * pitch;
        return;
    }
    double n = found.size(), sk = 0, sx = 0, skk = 0, skx = 0;
    for (auto &f : found) {
        sk += f.first;
        sx += f.second;
        skk += (double) f.first * f.first;
        skx += f.first * f.second;
    }
    pitch = (n * skx - sk * sx) / (n * skk - sk * sk);
    origin = (sx - pitch * sk) / n;
}

// Follows the lattice both ways from one anchor peak; a line is a peak of at least 35 % of the
// anchor within a quarter pitch of where the lattice puts it, and three misses in a row end a side.
std::vector<std::pair<int, double>> track(const std::vector<double> &p, int anchor, double pitch0) {
    double threshold = 0.35 * p[anchor], strength, centre, origin, pitch = pitch0;
    std::vector<std::pair<int, double>> found;
    peakIn(p, anchor - pitch0 / 4, anchor + pitch0 / 4, strength, centre);
    found.push_back({0, centre});
    for (int direction = -1; direction <= 1; direction += 2) {
        for (int k = direction, misses = 0; misses <= MAX_MISSES; k += direction) {
            fit(found, origin, pitch);
            double predicted = origin + k * pitch;
            if (!peakIn(p, predicted - pitch / 4, predicted + pitch / 4, strength, centre)) break;
            if (strength >= threshold) {
                found.push_back({k, centre});
                misses = 0;
            } else {
                misses++;
            }
        }
    }
    std::sort(found.begin(), found.end());
    return found;
}

// The run of lines found minus the lines it missed, over every candidate pitch and the eight
// strongest peaks as anchors, wins.
Lines findLines(const std::vector<double> &p) {
    Lines lines;
    std::vector<int> anchors;
    for (int i = 1; i + 1 < (int) p.size(); i++) {
        if (p[i] > 0 && p[i] >= p[i - 1] && p[i] > p[i + 1]) anchors.push_back(i);
    }
    std::sort(anchors.begin(), anchors.end(), [&](int a, int b) { return p[a] > p[b]; });
    std::vector<std::pair<int, double>> best;
    double bestPitch = 0;
    long bestScore = 0;
    for (double pitch : candidatePitches(p)) {
        for (size_t i = 0; i < anchors.size() && i < 8; i++) {
            std::vector<std::pair<int, double>> found = track(p, anchors[i], pitch);
            long span = found.back().first - found.front().first + 1, score = 2 * (long) found.size() - span;
            if (score > bestScore) {
                best = found;
                bestPitch = pitch;
                bestScore = score;
            }
        }
    }
    if (best.size() < 2) return lines;
    double origin;
    lines.pitch = bestPitch;
    fit(best, origin, lines.pitch);
    lines.first = origin + best.front().first * lines.pitch;
    lines.last = origin + best.back().first * lines.pitch;
    lines.count = best.back().first - best.front().first + 1;
    return lines;
}

// Share of the crossing lines that carry edge pixels over most of the strip [from, to) of the
// other axis; mask holds the crossing lines' edges (rows when vertical is false).
double crossingCoverage(const cv::Mat &mask, const Lines &crossing, double from, double to, bool vertical) {
    int lo = std::max(0, (int) std::ceil(from)), hi = std::min(vertical ? mask.cols : mask.rows, (int) to);
    if (hi - lo < 2 || crossing.count < 2) return 0;
    int covered = 0;
    for (int k = 0; k < crossing.count; k++) {
        int at = (int) std::lround(crossing.first + k * crossing.pitch), hits = 0;
        int a = std::max(0, at - 2), b = std::min((vertical ? mask.rows : mask.cols) - 1, at + 2);
        if (a > b) continue;
        for (int i = lo; i < hi; i++) {
            cv::Mat band = vertical ? mask(cv::Range(a, b + 1), cv::Range(i, i + 1))
                                    : mask(cv::Range(i, i + 1), cv::Range(a, b + 1));
            if (cv::countNonZero(band) > 0) hits++;
        }
        if (hits * 2 > hi - lo) covered++;
    }
    return covered / (double) crossing.count;
}

// Adds the line a border cut off on either side of one axis (see the header).
void restoreCutLines(Lines &lines, const Lines &crossing, const cv::Mat &crossingMask, int size, bool vertical) {
    if (lines.first >= lines.pitch / 2
            && crossingCoverage(crossingMask, crossing, 0, lines.first - lines.pitch / 8, vertical) > 0.5) {
        lines.first -= lines.pitch;
        lines.count++;
    }
    if (size - lines.last >= lines.pitch / 2
            && crossingCoverage(crossingMask, crossing, lines.last + lines.pitch / 8, size, vertical) > 0.5) {
        lines.last += lines.pitch;
        lines.count++;
    }
}

bool detect(const Edges &edges, Lines &columns, Lines &rows) {
    columns = findLines(profile(edges.vertical, 0));
    rows = findLines(profile(edges.horizontal, 1));
    return columns.count >= 2 && rows.count >= 2;
}

jlongArray toJava(JNIEnv *env, const std::vector<jlong> &values) {
    jlongArray array = env->NewLongArray((jsize) values.size());
    if (array != nullptr) env->SetLongArrayRegion(array, 0, (jsize) values.size(), values.data());
    return array;
}

jlong thousandths(double value) {
    return (jlong) std::llround(value * 1000.0);
}

}  // namespace

// Payload: 0-3 the grid's left, top, right, bottom (centres of its outer lines), 4-5 the input size,
// 6 the Canny edge-pixel count, 7 unused, 8-9 the vertical and horizontal line counts, 10-11 the
// cell width and height in thousandths of a pixel; null when no grid is found. The ints are
// 0xAARRGGBB, which lie in memory as B, G, R, A.
extern "C" JNIEXPORT jlongArray JNICALL
Java_com_elteren_patternimport_PatternImportGridBoundaryOpenCV_nativeDetectARGB(
        JNIEnv *env, jclass, jintArray argb, jint width, jint height) {
    if (argb == nullptr || width <= 0 || height <= 0 || env->GetArrayLength(argb) < (jlong) width * height) {
        return nullptr;
    }
    cv::Mat gray;
    jint *pixels = env->GetIntArrayElements(argb, nullptr);
    if (pixels == nullptr) return nullptr;
    cv::cvtColor(cv::Mat(height, width, CV_8UC4, pixels), gray, cv::COLOR_BGRA2GRAY);
    env->ReleaseIntArrayElements(argb, pixels, JNI_ABORT);
    Lines columns, rows;
    Edges edges = findEdges(gray);
    if (!detect(edges, columns, rows)) return nullptr;
    restoreCutLines(columns, rows, edges.horizontal, width, true);
    restoreCutLines(rows, columns, edges.vertical, height, false);
    return toJava(env, {
            std::lround(columns.first), std::lround(rows.first), std::lround(columns.last), std::lround(rows.last),
            width, height, edges.count, 0, columns.count, rows.count,
            thousandths(columns.pitch), thousandths(rows.pitch)});
}

// Payload: 0 the Canny edge-pixel count, 1-2 the cell width and height in thousandths of a pixel,
// 3-4 the vertical and horizontal line counts; null when no grid is found.
extern "C" JNIEXPORT jlongArray JNICALL
Java_com_elteren_patternimport_PatternImportGridBoundaryOpenCV_nativeMeasureCellsRGBA(
        JNIEnv *env, jclass, jbyteArray rgba, jint width, jint height) {
    if (rgba == nullptr || width <= 0 || height <= 0 || env->GetArrayLength(rgba) < 4L * width * height) {
        return nullptr;
    }
    cv::Mat gray;
    jbyte *bytes = env->GetByteArrayElements(rgba, nullptr);
    if (bytes == nullptr) return nullptr;
    cv::cvtColor(cv::Mat(height, width, CV_8UC4, bytes), gray, cv::COLOR_RGBA2GRAY);
    env->ReleaseByteArrayElements(rgba, bytes, JNI_ABORT);
    Lines columns, rows;
    Edges edges = findEdges(gray);
    if (!detect(edges, columns, rows)) return nullptr;
    return toJava(env, {edges.count, thousandths(columns.pitch), thousandths(rows.pitch), columns.count, rows.count});
}
