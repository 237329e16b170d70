// Stand-in for the header of the embedded Node.js runtime (libnode) that a phone build links:
// only the entry point that the app's JNI bridge calls.
#pragma once

namespace node {
int Start(int argc, char* argv[]);
}
