// Native side of org.opencv.samples.facedetect.DetectionBasedTracker: recognises a book's pages with
// ORB features, signs requests and read records, and encodes/decodes the books' audio files.
//
// Book model (the three files nativeLoadBook reads, written by the book server):
//   descriptors.yml  cv::FileStorage YAML with one matrix `descriptors`: CV_8U ("dt: u"), 32 columns,
//                    one ORB descriptor a row, the descriptors of all pages stacked:
//                      %YAML:1.0
//                      ---
//                      descriptors: !!opencv-matrix
//                         rows: N
//                         cols: 32
//                         dt: u
//                         data: [ ... N*32 numbers ... ]
//   indices.txt      N lines, line i the 0-based index (into names.txt) of the page of descriptor row i.
//   names.txt        one page name a line (e.g. "1", "2", "3"); page "1" is the cover.
//
// Signatures: HMAC-SHA256 with the key kKey below, as lowercase hex, over the UTF-8 bytes of
//   sign(what)             -> "deviceid=" + pct(what) + "&sign=" + HMAC(what)
//                             (pct: every UTF-8 byte but A-Z a-z 0-9 - _ . ~ as %XX, upper-case hex)
//   signWith(what, declId) -> HMAC(what + "|" + declId)   (what = card number, declId = "yyyy-MM-dd HH:mm:ss")
// Audio: encode and decode XOR the file's bytes with the keystream HMAC(be64(0)) HMAC(be64(1)) ...
// (be64(i) = the block counter as 8 big-endian bytes, 32 keystream bytes a block), so each undoes the other.
#include <jni.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>

#include <opencv2/core.hpp>
#include <opencv2/features2d.hpp>
#include <opencv2/imgproc.hpp>

#include <algorithm>
#include <cctype>
#include <fstream>
#include <iterator>
#include <mutex>
#include <stdexcept>
#include <string>
#include <vector>

namespace {

const std::string kKey = "hollo-bookreader-tracker-key-2024";
const float kRatio = 0.75f;

struct Tracker {
    cv::Ptr<cv::ORB> orb = cv::ORB::create(1000);
    cv::BFMatcher matcher{cv::NORM_HAMMING};
    cv::Mat book;             // descriptors of all pages
    std::vector<int> pages;   // page index of each book row
    std::vector<std::string> names;
    cv::Mat reference;        // descriptors of the page now playing
    std::mutex lock;
};

std::string hmac(const std::string &data) {
    unsigned char out[EVP_MAX_MD_SIZE];
    unsigned int len = 0;
    HMAC(EVP_sha256(), kKey.data(), (int) kKey.size(), (const unsigned char *) data.data(), data.size(), out,
         &len);
    return std::string((char *) out, len);
}

std::string hex(const std::string &bytes) {
    static const char *digits = "0123456789abcdef";
    std::string s;
    for (unsigned char c : bytes) {
        s += digits[c >> 4];
        s += digits[c & 15];
    }
    return s;
}

// The string's UTF-8 bytes (String.getBytes("UTF-8"), not JNI's modified UTF-8).
std::string utf8(JNIEnv *env, jstring s) {
    jclass cls = env->GetObjectClass(s);
    jmethodID getBytes = env->GetMethodID(cls, "getBytes", "(Ljava/lang/String;)[B");
    auto bytes = (jbyteArray) env->CallObjectMethod(s, getBytes, env->NewStringUTF("UTF-8"));
    jsize n = env->GetArrayLength(bytes);
    std::string out(n, '\0');
    env->GetByteArrayRegion(bytes, 0, n, (jbyte *) &out[0]);
    return out;
}

cv::Mat describe(Tracker *t, jlong frame, std::vector<cv::KeyPoint> *keypoints = nullptr) {
    cv::Mat &img = *(cv::Mat *) frame;
    cv::Mat gray = img;
    if (img.channels() == 3) cv::cvtColor(img, gray, cv::COLOR_BGR2GRAY);
    if (img.channels() == 4) cv::cvtColor(img, gray, cv::COLOR_RGBA2GRAY);
    std::vector<cv::KeyPoint> kp;
    cv::Mat desc;
    if (!gray.empty()) t->orb->detectAndCompute(gray, cv::noArray(), kp, desc);
    if (keypoints) *keypoints = kp;
    return desc;
}

// The train rows that pass the ratio test for the query's descriptors.
std::vector<int> goodMatches(Tracker *t, const cv::Mat &query, const cv::Mat &train) {
    std::vector<int> rows;
    if (query.empty() || train.empty()) return rows;
    std::vector<std::vector<cv::DMatch>> knn;
    t->matcher.knnMatch(query, train, knn, 2);
    for (auto &m : knn)
        if (m.size() == 2 && m[0].distance < kRatio * m[1].distance) rows.push_back(m[0].trainIdx);
    return rows;
}

void xorFile(JNIEnv *env, jstring src, jstring dst) {
    std::string from = utf8(env, src), to = utf8(env, dst);
    std::ifstream in(from, std::ios::binary);
    if (!in) throw std::runtime_error("cannot read " + from);
    std::string data((std::istreambuf_iterator<char>(in)), std::istreambuf_iterator<char>());
    in.close();
    std::string block;
    for (size_t i = 0; i < data.size(); i++) {
        if (i % 32 == 0) {
            std::string counter(8, '\0');
            for (int b = 0; b < 8; b++) counter[b] = (char) ((i / 32) >> (56 - 8 * b));
            block = hmac(counter);
        }
        data[i] ^= block[i % 32];
    }
    std::ofstream out(to, std::ios::binary | std::ios::trunc);
    out.write(data.data(), data.size());
    if (!out) throw std::runtime_error("cannot write " + to);
}

// Runs body under the tracker's lock; a C++ exception becomes a Java RuntimeException.
template <typename F>
auto guarded(JNIEnv *env, jlong thiz, F body) -> decltype(body((Tracker *) thiz)) {
    auto *t = (Tracker *) thiz;
    try {
        std::lock_guard<std::mutex> hold(t->lock);
        return body(t);
    } catch (const std::exception &e) {
        env->ThrowNew(env->FindClass("java/lang/RuntimeException"), e.what());
        return decltype(body(t))();
    }
}

jstring str(JNIEnv *env, const std::string &s) { return env->NewStringUTF(s.c_str()); }

}  // namespace

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_org_opencv_samples_facedetect_DetectionBasedTracker_##name

JNI(jlong, nativeCreateObject)(JNIEnv *, jclass, jstring, jint) { return (jlong) new Tracker(); }

JNI(void, nativeLoadBook)(JNIEnv *env, jclass, jlong thiz, jstring descPath, jstring indexPath, jstring namePath) {
    guarded(env, thiz, [&](Tracker *t) {
        t->book.release();
        t->pages.clear();
        t->names.clear();
        cv::FileStorage fs(utf8(env, descPath), cv::FileStorage::READ);
        cv::Mat book;
        fs["descriptors"] >> book;
        std::ifstream indices(utf8(env, indexPath)), names(utf8(env, namePath));
        std::vector<int> pages{std::istream_iterator<int>(indices), std::istream_iterator<int>()};
        for (std::string line; std::getline(names, line);) {
            line.erase(line.find_last_not_of(" \r\t") + 1);
            t->names.push_back(line);
        }
        if (book.type() != CV_8U || book.rows != (int) pages.size())
            throw std::runtime_error("descriptors and indices disagree");
        for (int p : pages)
            if (p < 0 || p >= (int) t->names.size()) throw std::runtime_error("page index out of range");
        t->book = book;
        t->pages = pages;
        return 0;
    });
}

JNI(jstring, nativeBookPageMat)(JNIEnv *env, jclass, jlong thiz, jlong frame) {
    return str(env, guarded(env, thiz, [&](Tracker *t) {
        cv::Mat desc = describe(t, frame);
        if (desc.empty() || t->book.empty()) return std::string();
        std::vector<int> votes(t->names.size(), 0);
        for (int row : goodMatches(t, desc, t->book)) votes[t->pages[row]]++;
        int first = (int) (std::max_element(votes.begin(), votes.end()) - votes.begin());
        int second = -1;
        for (int p = 0; p < (int) votes.size(); p++)
            if (p != first && (second < 0 || votes[p] > votes[second])) second = p;
        return t->names[first] + "," + std::to_string(votes[first]) + "," +
               (second < 0 ? std::string() : t->names[second]) + "," + std::to_string(second < 0 ? 0 : votes[second]);
    }));
}

JNI(jstring, nativeBookCoverOkMat)(JNIEnv *env, jclass, jlong thiz, jlong frame) {
    return str(env, guarded(env, thiz, [&](Tracker *t) {
        return std::to_string(goodMatches(t, describe(t, frame), t->book).size());
    }));
}

JNI(jstring, nativeTest)(JNIEnv *env, jclass, jlong thiz, jlong frame) {
    return str(env, guarded(env, thiz, [&](Tracker *t) { return std::to_string(describe(t, frame).rows); }));
}

JNI(jstring, nativeDiff)(JNIEnv *env, jclass, jlong thiz, jlong frame) {
    return str(env, guarded(env, thiz, [&](Tracker *t) {
        std::vector<cv::KeyPoint> kp;
        t->reference = describe(t, frame, &kp);
        return std::to_string(kp.size());
    }));
}

JNI(jstring, nativeDiffPage)(JNIEnv *env, jclass, jlong thiz, jlong frame) {
    return str(env, guarded(env, thiz, [&](Tracker *t) {
        return std::to_string(goodMatches(t, describe(t, frame), t->reference).size());
    }));
}

JNI(jstring, nativeSign)(JNIEnv *env, jclass, jlong thiz, jstring what, jstring declId) {
    return str(env, guarded(env, thiz, [&](Tracker *) {
        std::string w = utf8(env, what), d = utf8(env, declId);
        if (!d.empty()) return hex(hmac(w + "|" + d));
        std::string query = "deviceid=";
        for (unsigned char c : w) {
            if (isalnum(c) || c == '-' || c == '_' || c == '.' || c == '~') query += (char) c;
            else query += std::string("%") + "0123456789ABCDEF"[c >> 4] + "0123456789ABCDEF"[c & 15];
        }
        return query + "&sign=" + hex(hmac(w));
    }));
}

JNI(void, nativeEncode)(JNIEnv *env, jclass, jlong thiz, jstring src, jstring dst) {
    guarded(env, thiz, [&](Tracker *) { xorFile(env, src, dst); return 0; });
}

JNI(void, nativeDecode)(JNIEnv *env, jclass, jlong thiz, jstring src, jstring dst) {
    guarded(env, thiz, [&](Tracker *) { xorFile(env, src, dst); return 0; });
}
