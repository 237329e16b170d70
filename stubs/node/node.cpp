// Stand-in for the embedded Node.js runtime (libnode): node::Start runs this machine's node
// binary as a child process with the given argv and returns its exit code, or 128 plus the
// signal that killed it.
#include "node.h"

#include <cerrno>
#include <csignal>
#include <fcntl.h>
#include <sys/prctl.h>
#include <sys/syscall.h>
#include <sys/wait.h>
#include <unistd.h>

namespace node {

int Start(int argc, char* argv[]) {
    const pid_t parent = getpid();
    const pid_t child = fork();
    if (child == -1) return 1;
    if (child == 0) {
        // Dies with the JVM, reads nothing, and keeps the JVM's stdout (Surefire's channel) free.
        prctl(PR_SET_PDEATHSIG, SIGKILL);
        if (getppid() != parent) _exit(1);
        const int nothing = open("/dev/null", O_RDONLY);
        dup2(nothing, STDIN_FILENO);
        dup2(STDERR_FILENO, STDOUT_FILENO);
        syscall(SYS_close_range, 3, ~0U, 0);
        sigset_t all;
        sigemptyset(&all);
        sigprocmask(SIG_SETMASK, &all, nullptr);
        for (int signal = 1; signal < NSIG; signal++) std::signal(signal, SIG_DFL);
        execvp(argv[0], argv);
        _exit(127);
    }
    int status = 0;
    while (waitpid(child, &status, 0) == -1) {
        if (errno != EINTR) return 1;
    }
    return WIFSIGNALED(status) ? 128 + WTERMSIG(status) : WEXITSTATUS(status);
}

}  // namespace node
