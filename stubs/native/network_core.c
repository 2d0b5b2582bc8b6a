/*
 * Stand-in for libnetwork-core.so, the app's native guard library behind
 * com.talreria.network.NativeCrashGuard and com.talreria.network.NativeRisk (the shipped library
 * can't be had). build/native.sh compiles it with the machine's gcc into target/native.
 *  - NativeCrashGuard.installHandler(path): handles SIGSEGV, SIGBUS, SIGILL, SIGFPE and SIGABRT.
 *    A handler that was there before (a runtime's, e.g. the JVM's for its own null checks) gets the
 *    signal first; if it returns, it has dealt with it. Otherwise the crash is written as
 *    NativeCrashGuard.consumePending reads it: path holds "sig=<n> code=.. addr=.. pid=.. tid=..",
 *    "\nframes=0x.., 0x..", "\nbuildids=<hex> <hex>" (GNU build ids of the frames' objects), and
 *    path.maps a copy of /proc/self/maps; then the earlier disposition is restored and the signal
 *    raised again. A second call only changes the path.
 *  - NativeRisk.nativeDetect(): a bit set of what it finds: 1 a tracer is attached (TracerPid),
 *    2 an su binary in the usual Android places, 4 a hooking framework mapped into the process.
 *    0 when none.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <elf.h>
#include <execinfo.h>
#include <fcntl.h>
#include <link.h>
#include <pthread.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/syscall.h>
#include <unistd.h>

/* ---- crash guard ---- */

static const int k_signals[] = {SIGSEGV, SIGBUS, SIGILL, SIGFPE, SIGABRT};
#define NSIGNALS ((int) (sizeof k_signals / sizeof k_signals[0]))

static pthread_mutex_t g_install_lock = PTHREAD_MUTEX_INITIALIZER;
static struct sigaction g_old[NSIGNALS];
static int g_installed;
static char g_path[4096], g_maps_path[4096 + 8];
static volatile sig_atomic_t g_writing;
static struct { char b[16384]; size_t n; } g_out;   /* the report, built without malloc */
static char g_copy[4096];

static void put(const char *s) {
    while (*s && g_out.n < sizeof g_out.b) g_out.b[g_out.n++] = *s++;
}

static void put_num(unsigned long v, int base) {
    char tmp[24];
    int i = 0;
    do {
        tmp[i++] = "0123456789abcdef"[v % (unsigned long) base];
        v /= (unsigned long) base;
    } while (v);
    while (i && g_out.n < sizeof g_out.b) g_out.b[g_out.n++] = tmp[--i];
}

static void put_long(long v) {
    if (v < 0) {
        put("-");
        v = -v;
    }
    put_num((unsigned long) v, 10);
}

static void write_all(int fd, const char *p, size_t n) {
    while (n) {
        ssize_t w = write(fd, p, n);
        if (w <= 0) return;
        p += w;
        n -= (size_t) w;
    }
}

struct build_id { uintptr_t pc; const unsigned char *id; size_t len; };

/* finds the object holding pc and its GNU build id note */
static int find_build_id(struct dl_phdr_info *info, size_t size, void *data) {
    struct build_id *q = data;
    int hit = 0;
    (void) size;
    for (int i = 0; i < info->dlpi_phnum; i++) {
        const ElfW(Phdr) *ph = &info->dlpi_phdr[i];
        uintptr_t start = info->dlpi_addr + ph->p_vaddr;
        if (ph->p_type == PT_LOAD && q->pc >= start && q->pc < start + ph->p_memsz) hit = 1;
    }
    if (!hit) return 0;
    for (int i = 0; i < info->dlpi_phnum; i++) {
        const ElfW(Phdr) *ph = &info->dlpi_phdr[i];
        if (ph->p_type != PT_NOTE) continue;
        size_t align = ph->p_align == 8 ? 8 : 4;
        const char *p = (const char *) (info->dlpi_addr + ph->p_vaddr), *end = p + ph->p_memsz;
        while (p + sizeof(ElfW(Nhdr)) <= end) {
            const ElfW(Nhdr) *nh = (const ElfW(Nhdr) *) p;
            const char *name = p + sizeof *nh;
            const char *desc = name + ((nh->n_namesz + align - 1) & ~(align - 1));
            if (nh->n_type == NT_GNU_BUILD_ID && nh->n_namesz == 4 && memcmp(name, "GNU", 4) == 0) {
                q->id = (const unsigned char *) desc;
                q->len = nh->n_descsz;
                return 1;
            }
            p = desc + ((nh->n_descsz + align - 1) & ~(align - 1));
        }
    }
    return 1;
}

static void write_report(int sig, siginfo_t *si, void **frames, int n) {
    int in = open("/proc/self/maps", O_RDONLY | O_CLOEXEC);
    int out = open(g_maps_path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
    if (in >= 0 && out >= 0) {
        ssize_t r;
        while ((r = read(in, g_copy, sizeof g_copy)) > 0) write_all(out, g_copy, (size_t) r);
    }
    if (in >= 0) close(in);
    if (out >= 0) close(out);

    g_out.n = 0;
    put("sig=");
    put_long(sig);
    put(" code=");
    put_long(si ? si->si_code : 0);
    put(" addr=0x");
    put_num(si ? (unsigned long) si->si_addr : 0, 16);
    put(" pid=");
    put_long(getpid());
    put(" tid=");
    put_long(syscall(SYS_gettid));
    put("\nframes=");
    for (int i = 0; i < n; i++) {
        if (i) put(", ");
        put("0x");
        put_num((unsigned long) frames[i], 16);
    }
    put("\nbuildids=");
    const unsigned char *seen[64];
    int nseen = 0;
    for (int i = 0; i < n && nseen < 64; i++) {
        struct build_id q = {(uintptr_t) frames[i], NULL, 0};
        dl_iterate_phdr(find_build_id, &q);
        int dup = !q.id;
        for (int j = 0; j < nseen && !dup; j++) dup = seen[j] == q.id;
        if (dup) continue;
        if (nseen) put(" ");
        seen[nseen++] = q.id;
        for (size_t k = 0; k < q.len; k++) {
            char hex[3] = {"0123456789abcdef"[q.id[k] >> 4], "0123456789abcdef"[q.id[k] & 15], 0};
            put(hex);
        }
    }
    put("\n");
    out = open(g_path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
    if (out >= 0) {
        write_all(out, g_out.b, g_out.n);
        close(out);
    }
}

static void on_signal(int sig, siginfo_t *si, void *uc) {
    int i = 0;
    while (i < NSIGNALS - 1 && k_signals[i] != sig) i++;
    struct sigaction *old = &g_old[i];
    if ((old->sa_flags & SA_SIGINFO) ? old->sa_sigaction != NULL
            : (old->sa_handler != SIG_DFL && old->sa_handler != SIG_IGN)) {
        if (old->sa_flags & SA_SIGINFO) old->sa_sigaction(sig, si, uc); else old->sa_handler(sig);
        return;
    }
    void *frames[64];
    int n = backtrace(frames, 64);
    /* frames[0] is this handler, frames[1] the signal return trampoline */
    int skip = n > 2 ? 2 : 0;
    if (!__sync_lock_test_and_set(&g_writing, 1)) write_report(sig, si, frames + skip, n - skip);
    sigaction(sig, old, NULL);
    raise(sig);
}

JNIEXPORT void JNICALL Java_com_talreria_network_NativeCrashGuard_installHandler(JNIEnv *env, jclass cls, jstring path) {
    (void) cls;
    if (!path) return;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) return;
    size_t len = strlen(p);
    pthread_mutex_lock(&g_install_lock);
    if (len + 1 <= sizeof g_path) {
        memcpy(g_path, p, len + 1);
        memcpy(g_maps_path, p, len);
        memcpy(g_maps_path + len, ".maps", 6);
        if (!g_installed) {
            void *warm[2];
            backtrace(warm, 2);         /* loads the unwinder now, not inside the handler */
            for (int i = 0; i < NSIGNALS; i++) {
                struct sigaction sa;
                memset(&sa, 0, sizeof sa);
                sigaction(k_signals[i], NULL, &g_old[i]);
                sa.sa_sigaction = on_signal;
                sa.sa_mask = g_old[i].sa_mask;
                sa.sa_flags = SA_SIGINFO | (g_old[i].sa_flags & (SA_ONSTACK | SA_RESTART));
                sigaction(k_signals[i], &sa, &g_old[i]);
            }
            g_installed = 1;
        }
    }
    pthread_mutex_unlock(&g_install_lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

/* ---- risk checks ---- */

static int file_contains(const char *path, const char *const *words, int nwords) {
    char line[1024];
    FILE *f = fopen(path, "re");
    int found = 0;
    if (!f) return 0;
    while (!found && fgets(line, sizeof line, f)) {
        for (int i = 0; i < nwords && !found; i++) found = strstr(line, words[i]) != NULL;
    }
    fclose(f);
    return found;
}

JNIEXPORT jint JNICALL Java_com_talreria_network_NativeRisk_nativeDetect(JNIEnv *env, jclass cls) {
    static const char *const su[] = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
                                     "/system/sbin/su", "/vendor/bin/su"};
    static const char *const hooks[] = {"frida", "XposedBridge", "libsubstrate", "libriru"};
    char line[256];
    int risk = 0;
    (void) env;
    (void) cls;
    FILE *f = fopen("/proc/self/status", "re");
    if (f) {
        while (fgets(line, sizeof line, f)) {
            int pid;
            if (sscanf(line, "TracerPid: %d", &pid) == 1 && pid != 0) risk |= 1;
        }
        fclose(f);
    }
    for (size_t i = 0; i < sizeof su / sizeof su[0]; i++) {
        if (access(su[i], F_OK) == 0) risk |= 2;
    }
    if (file_contains("/proc/self/maps", hooks, (int) (sizeof hooks / sizeof hooks[0]))) risk |= 4;
    return risk;
}
