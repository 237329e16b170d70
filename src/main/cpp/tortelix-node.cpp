// The app's JNI bridge to the embedded Node.js runtime.
#include <jni.h>

#include <cstring>
#include <vector>

#include "node.h"

// Node expects its argv strings to lie in one contiguous buffer.
extern "C" JNIEXPORT jint JNICALL
Java_com_tortelix_app_LanHostService_startNodeWithArguments(JNIEnv* env, jclass, jobjectArray arguments) {
    const jsize argc = env->GetArrayLength(arguments);
    std::vector<char> buffer;
    std::vector<size_t> offsets;
    for (jsize i = 0; i < argc; i++) {
        jstring argument = static_cast<jstring>(env->GetObjectArrayElement(arguments, i));
        const char* text = env->GetStringUTFChars(argument, nullptr);
        offsets.push_back(buffer.size());
        buffer.insert(buffer.end(), text, text + strlen(text) + 1);
        env->ReleaseStringUTFChars(argument, text);
        env->DeleteLocalRef(argument);
    }
    std::vector<char*> argv;
    for (size_t offset : offsets) argv.push_back(buffer.data() + offset);
    argv.push_back(nullptr);
    return node::Start(argc, argv.data());
}
