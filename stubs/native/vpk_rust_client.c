/*
 * Stand-in for libvpk_rust_client.so, the app's native proxy core behind
 * com.talreria.network.VpkCore (the shipped library can't be had). build/native.sh compiles it
 * with the machine's gcc into target/native. What it does, as the callers rely on it:
 *  - start(dataDir, resDir, controlPort, proxyPort, 0): listens on 127.0.0.1 on the control port
 *    (HTTP: GET /module/smart_router/control/tun_status answers from the core's TUN state) and on
 *    the proxy port (SOCKS5 without authentication, CONNECT relayed to the requested host:port).
 *    It reads nothing from dataDir or resDir; the fifth argument is unused.
 *    Returns 0; 1 for a bad argument, 2 or 3 when the control or proxy port can't be bound,
 *    4 when no thread can be started. A start while running restarts the ports and connections
 *    (a TUN handed over stays).
 *  - isReady(): 1 while both ports listen, else 0.
 *  - startTun(fd, mtu): owns fd from then on (closed on failure too, when it is an open fd), drains
 *    it on a thread (packets are counted, not routed) and closes it on stopTun/stop. Returns 0, or
 *    1 for a bad fd or mtu, 2 when the reader can't be started. A second startTun replaces the TUN.
 *  - stopTun(), stop(): idempotent; stop also ends the TUN and every open connection.
 *  - setSystemDnsServers, setVpnService, onNetworkChange: recorded.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_CONNS 256

struct server { int fd; int up; pthread_t thread; int proxy; };

/* start and stop run one at a time */
static pthread_mutex_t g_ctl = PTHREAD_MUTEX_INITIALIZER;
/* core state, guarded by g_lock */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_idle = PTHREAD_COND_INITIALIZER;
static struct server g_control = {.fd = -1}, g_proxy = {.fd = -1};
static int g_running;
static int g_conns[MAX_CONNS];          /* open sockets, stored as fd + 1 (0 = free slot) */
static int g_active;                    /* connection threads alive */
static char *g_dns;
static jobject g_vpn_service;
static long g_network_changes;

/* TUN state, guarded by g_tun_lock; counters written by the reader thread */
static pthread_mutex_t g_tun_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_tun_fd = -1, g_tun_wake[2] = {-1, -1}, g_tun_on, g_tun_mtu;
static pthread_t g_tun_thread;
static volatile int g_bridge_alive;
static volatile long g_poll_seq, g_rx_packets, g_io_errors;

/* ---- small I/O helpers ---- */

static int read_full(int fd, void *buf, size_t n) {
    size_t got = 0;
    while (got < n) {
        ssize_t r = recv(fd, (char *) buf + got, n - got, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        got += (size_t) r;
    }
    return 0;
}

static int send_all(int fd, const void *buf, size_t n) {
    size_t sent = 0;
    while (sent < n) {
        ssize_t r = send(fd, (const char *) buf + sent, n - sent, MSG_NOSIGNAL);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        sent += (size_t) r;
    }
    return 0;
}

static void set_timeout(int fd, int opt, int seconds) {
    struct timeval tv = {seconds, 0};
    setsockopt(fd, SOL_SOCKET, opt, &tv, sizeof tv);
}

/* ---- connection registry: stop() shuts down every socket still in it ---- */

static int conn_add(int fd) {
    int ok = 0;
    pthread_mutex_lock(&g_lock);
    for (int i = 0; g_running && i < MAX_CONNS; i++) {
        if (!g_conns[i]) { g_conns[i] = fd + 1; ok = 1; break; }
    }
    pthread_mutex_unlock(&g_lock);
    return ok;
}

static void conn_remove(int fd) {
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < MAX_CONNS; i++) {
        if (g_conns[i] == fd + 1) { g_conns[i] = 0; break; }
    }
    pthread_mutex_unlock(&g_lock);
}

/* ---- SOCKS5 on the proxy port ---- */

static void socks_reply(int c, int code) {
    unsigned char r[10] = {5, (unsigned char) code, 0, 1};
    send_all(c, r, sizeof r);
}

static int dial(const char *host, int port, int *err) {
    struct addrinfo hints, *res, *ai;
    char service[8];
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_NUMERICSERV;
    snprintf(service, sizeof service, "%d", port);
    *err = EHOSTUNREACH;
    if (getaddrinfo(host, service, &hints, &res) != 0) return -1;
    int fd = -1;
    for (ai = res; ai; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd < 0) { *err = errno; continue; }
        set_timeout(fd, SO_SNDTIMEO, 10);   /* bounds connect() */
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
        *err = errno;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

static int socks_code(int err) {
    switch (err) {
        case ECONNREFUSED: return 5;
        case ENETUNREACH: return 3;
        case EHOSTUNREACH: case ETIMEDOUT: case EINPROGRESS: case EAGAIN: return 4;
        default: return 1;
    }
}

static void relay(int a, int b) {
    char buf[16384];
    int open_a = 1, open_b = 1;
    while (open_a || open_b) {
        struct pollfd p[2] = {{open_a ? a : -1, POLLIN, 0}, {open_b ? b : -1, POLLIN, 0}};
        if (poll(p, 2, -1) < 0) {
            if (errno == EINTR) continue;
            return;
        }
        for (int i = 0; i < 2; i++) {
            int from = i ? b : a, to = i ? a : b;
            if (p[i].revents & POLLNVAL) return;
            if (!(p[i].revents & (POLLIN | POLLHUP | POLLERR))) continue;
            ssize_t n = recv(from, buf, sizeof buf, 0);
            if (n > 0) {
                if (send_all(to, buf, (size_t) n) < 0) return;
            } else if (n == 0) {
                if (i) open_b = 0; else open_a = 0;
                shutdown(to, SHUT_WR);
            } else if (errno != EINTR && errno != EAGAIN) {
                return;
            }
        }
    }
}

static void serve_socks(int c) {
    unsigned char b[256];
    char host[INET6_ADDRSTRLEN > 256 ? INET6_ADDRSTRLEN : 256];
    set_timeout(c, SO_RCVTIMEO, 10);
    if (read_full(c, b, 2) < 0 || b[0] != 5) return;
    int methods = b[1];
    if (read_full(c, b, (size_t) methods) < 0) return;
    if (!memchr(b, 0, (size_t) methods)) {
        send_all(c, "\x05\xff", 2);     /* only "no authentication" is offered */
        return;
    }
    if (send_all(c, "\x05\x00", 2) < 0) return;
    if (read_full(c, b, 4) < 0 || b[0] != 5) return;
    int cmd = b[1], atyp = b[3];
    if (atyp == 1) {
        if (read_full(c, b, 4) < 0) return;
        inet_ntop(AF_INET, b, host, sizeof host);
    } else if (atyp == 4) {
        if (read_full(c, b, 16) < 0) return;
        inet_ntop(AF_INET6, b, host, sizeof host);
    } else if (atyp == 3) {
        if (read_full(c, b, 1) < 0) return;
        int len = b[0];
        if (read_full(c, host, (size_t) len) < 0) return;
        host[len] = 0;
    } else {
        socks_reply(c, 8);
        return;
    }
    if (read_full(c, b, 2) < 0) return;
    int port = (b[0] << 8) | b[1];
    if (cmd != 1) {                     /* CONNECT only */
        socks_reply(c, 7);
        return;
    }
    int err, out = dial(host, port, &err);
    if (out < 0) {
        socks_reply(c, socks_code(err));
        return;
    }
    if (!conn_add(out)) {
        close(out);
        socks_reply(c, 1);
        return;
    }
    struct sockaddr_storage local;
    socklen_t len = sizeof local;
    unsigned char r[22] = {5, 0, 0};
    size_t rn;
    getsockname(out, (struct sockaddr *) &local, &len);
    if (local.ss_family == AF_INET6) {
        struct sockaddr_in6 *s6 = (struct sockaddr_in6 *) &local;
        r[3] = 4;
        memcpy(r + 4, &s6->sin6_addr, 16);
        memcpy(r + 20, &s6->sin6_port, 2);
        rn = 22;
    } else {
        struct sockaddr_in *s4 = (struct sockaddr_in *) &local;
        r[3] = 1;
        memcpy(r + 4, &s4->sin_addr, 4);
        memcpy(r + 8, &s4->sin_port, 2);
        rn = 10;
    }
    if (send_all(c, r, rn) == 0) relay(c, out);
    conn_remove(out);
    close(out);
}

/* ---- HTTP on the control port ---- */

static void tun_status_json(char *out, size_t size) {
    pthread_mutex_lock(&g_tun_lock);
    int running = g_tun_on, alive = running && g_bridge_alive;
    long errors = g_io_errors;
    snprintf(out, size,
             "{\"ok\":%s,\"tun_running\":%s,\"bridge_alive\":%s,\"consecutive_io_errors\":%ld,"
             "\"poll_seq\":%ld,\"rx_packets\":%ld,\"mtu\":%d}",
             alive && errors == 0 ? "true" : "false", running ? "true" : "false",
             alive ? "true" : "false", errors, g_poll_seq, g_rx_packets, running ? g_tun_mtu : 0);
    pthread_mutex_unlock(&g_tun_lock);
}

static void respond(int c, int code, const char *reason, const char *body) {
    char head[256];
    int n = snprintf(head, sizeof head,
                     "HTTP/1.1 %d %s\r\nContent-Type: application/json\r\nContent-Length: %zu\r\n"
                     "Connection: close\r\n\r\n", code, reason, strlen(body));
    if (send_all(c, head, (size_t) n) == 0) send_all(c, body, strlen(body));
}

static void serve_http(int c) {
    char req[4096], body[512];
    size_t n = 0;
    set_timeout(c, SO_RCVTIMEO, 3);
    for (;;) {
        if (n == sizeof req - 1) {
            respond(c, 431, "Request Header Fields Too Large", "{\"ok\":false,\"error\":\"request too large\"}");
            return;
        }
        ssize_t r = recv(c, req + n, sizeof req - 1 - n, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return;
        n += (size_t) r;
        req[n] = 0;
        if (strstr(req, "\r\n\r\n") || strstr(req, "\n\n")) break;
    }
    char *method = req, *path = strchr(req, ' ');
    if (!path) {
        respond(c, 400, "Bad Request", "{\"ok\":false,\"error\":\"bad request\"}");
        return;
    }
    *path++ = 0;
    path[strcspn(path, " ?\r\n")] = 0;
    if (strcmp(method, "GET") != 0) {
        respond(c, 405, "Method Not Allowed", "{\"ok\":false,\"error\":\"method not allowed\"}");
    } else if (strcmp(path, "/module/smart_router/control/tun_status") == 0) {
        tun_status_json(body, sizeof body);
        respond(c, 200, "OK", body);
    } else {
        respond(c, 404, "Not Found", "{\"ok\":false,\"error\":\"not found\"}");
    }
}

/* ---- listeners and connection threads ---- */

struct conn { int fd; int proxy; };

static void *conn_main(void *arg) {
    struct conn *c = arg;
    if (c->proxy) serve_socks(c->fd); else serve_http(c->fd);
    conn_remove(c->fd);
    close(c->fd);
    pthread_mutex_lock(&g_lock);
    g_active--;
    pthread_cond_broadcast(&g_idle);
    pthread_mutex_unlock(&g_lock);
    free(c);
    return NULL;
}

static void *accept_main(void *arg) {
    struct server *s = arg;
    for (;;) {
        int fd = accept4(s->fd, NULL, NULL, SOCK_CLOEXEC);
        if (fd < 0) {
            if (!__atomic_load_n(&g_running, __ATOMIC_SEQ_CST)) break;
            if (errno == EINTR || errno == ECONNABORTED) continue;
            if (errno == EMFILE || errno == ENFILE || errno == ENOBUFS || errno == ENOMEM) {
                usleep(100000);
                continue;
            }
            break;
        }
        struct conn *c = malloc(sizeof *c);
        pthread_t t;
        pthread_attr_t attr;
        if (!c || !conn_add(fd)) {
            free(c);
            close(fd);
            continue;
        }
        c->fd = fd;
        c->proxy = s->proxy;
        pthread_mutex_lock(&g_lock);
        g_active++;
        pthread_mutex_unlock(&g_lock);
        pthread_attr_init(&attr);
        pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
        if (pthread_create(&t, &attr, conn_main, c) != 0) {
            conn_remove(fd);
            close(fd);
            free(c);
            pthread_mutex_lock(&g_lock);
            g_active--;
            pthread_cond_broadcast(&g_idle);
            pthread_mutex_unlock(&g_lock);
        }
        pthread_attr_destroy(&attr);
    }
    return NULL;
}

static int listen_on(int port) {
    struct sockaddr_in a;
    int one = 1, fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0) return -1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_port = htons((uint16_t) port);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(fd, (struct sockaddr *) &a, sizeof a) < 0 || listen(fd, 128) < 0) {
        close(fd);
        return -1;
    }
    return fd;
}

static void server_close(struct server *s) {
    if (s->fd < 0) return;
    shutdown(s->fd, SHUT_RDWR);         /* wakes the blocked accept() */
    if (s->up) pthread_join(s->thread, NULL);
    close(s->fd);
    s->fd = -1;
    s->up = 0;
}

/* ---- TUN ---- */

static void *tun_main(void *arg) {
    int fd = g_tun_fd, wake = g_tun_wake[0];
    unsigned char *buf = malloc(65536);
    (void) arg;
    while (buf) {
        struct pollfd p[2] = {{fd, POLLIN, 0}, {wake, POLLIN, 0}};
        int r = poll(p, 2, 500);
        __atomic_add_fetch(&g_poll_seq, 1, __ATOMIC_SEQ_CST);
        if (r < 0 && errno == EINTR) continue;
        if (r < 0 || p[1].revents || (p[0].revents & POLLNVAL)) break;
        if (!(p[0].revents & (POLLIN | POLLERR | POLLHUP))) continue;
        ssize_t n = read(fd, buf, 65536);
        if (n > 0) {
            __atomic_add_fetch(&g_rx_packets, 1, __ATOMIC_SEQ_CST);
            g_io_errors = 0;
        } else if (n == 0) {
            break;                      /* the device went away */
        } else if (errno != EAGAIN && errno != EINTR) {
            if (++g_io_errors >= 50) break;
            usleep(100000);
        }
    }
    free(buf);
    g_bridge_alive = 0;
    return NULL;
}

static void tun_stop_locked(void) {
    if (!g_tun_on) return;
    ssize_t ignored = write(g_tun_wake[1], "x", 1);
    (void) ignored;
    pthread_join(g_tun_thread, NULL);
    close(g_tun_fd);
    close(g_tun_wake[0]);
    close(g_tun_wake[1]);
    g_tun_fd = g_tun_wake[0] = g_tun_wake[1] = -1;
    g_tun_on = 0;
    g_bridge_alive = 0;
}

/* ---- core stop (g_ctl held, g_lock not) ---- */

static void core_stop(int with_tun) {
    if (with_tun) {
        pthread_mutex_lock(&g_tun_lock);
        tun_stop_locked();
        pthread_mutex_unlock(&g_tun_lock);
    }
    pthread_mutex_lock(&g_lock);
    __atomic_store_n(&g_running, 0, __ATOMIC_SEQ_CST);
    pthread_mutex_unlock(&g_lock);
    server_close(&g_control);
    server_close(&g_proxy);
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < MAX_CONNS; i++) {
        if (g_conns[i]) shutdown(g_conns[i] - 1, SHUT_RDWR);
    }
    /* a thread still inside connect() gives up within its 10 s timeout */
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += 12;
    while (g_active > 0 && pthread_cond_timedwait(&g_idle, &g_lock, &until) == 0) {}
    pthread_mutex_unlock(&g_lock);
}

static int start_locked(int control_port, int proxy_port) {
    core_stop(0);
    g_control.fd = listen_on(control_port);
    if (g_control.fd < 0) {
        core_stop(0);
        return 2;
    }
    g_proxy.fd = listen_on(proxy_port);
    if (g_proxy.fd < 0) {
        core_stop(0);
        return 3;
    }
    g_control.proxy = 0;
    g_proxy.proxy = 1;
    __atomic_store_n(&g_running, 1, __ATOMIC_SEQ_CST);
    g_control.up = pthread_create(&g_control.thread, NULL, accept_main, &g_control) == 0;
    g_proxy.up = g_control.up && pthread_create(&g_proxy.thread, NULL, accept_main, &g_proxy) == 0;
    if (!g_proxy.up) {
        core_stop(0);
        return 4;
    }
    return 0;
}

/* ---- JNI ---- */

JNIEXPORT jint JNICALL Java_com_talreria_network_VpkCore_start(JNIEnv *env, jclass cls, jstring data_dir,
        jstring res_dir, jint control_port, jint proxy_port, jint unused) {
    (void) env;
    (void) cls;
    (void) unused;
    if (!data_dir || !res_dir || control_port <= 0 || control_port > 65535 || proxy_port <= 0
            || proxy_port > 65535 || control_port == proxy_port) {
        return 1;
    }
    pthread_mutex_lock(&g_ctl);
    int rc = start_locked(control_port, proxy_port);
    pthread_mutex_unlock(&g_ctl);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_talreria_network_VpkCore_isReady(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    pthread_mutex_lock(&g_lock);
    int ready = g_running && g_control.up && g_proxy.up;
    pthread_mutex_unlock(&g_lock);
    return ready;
}

JNIEXPORT void JNICALL Java_com_talreria_network_VpkCore_stop(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    pthread_mutex_lock(&g_ctl);
    core_stop(1);
    pthread_mutex_unlock(&g_ctl);
}

JNIEXPORT jint JNICALL Java_com_talreria_network_VpkCore_startTun(JNIEnv *env, jclass cls, jint fd, jint mtu) {
    (void) env;
    (void) cls;
    if (fd < 0 || fcntl(fd, F_GETFD) < 0) return 1;
    if (mtu <= 0 || mtu > 65535) {
        close(fd);
        return 1;
    }
    pthread_mutex_lock(&g_tun_lock);
    tun_stop_locked();
    int rc = 0;
    if (pipe2(g_tun_wake, O_CLOEXEC) < 0) {
        close(fd);
        rc = 2;
    } else {
        g_tun_fd = fd;
        g_tun_mtu = mtu;
        g_bridge_alive = 1;
        g_io_errors = g_poll_seq = g_rx_packets = 0;
        if (pthread_create(&g_tun_thread, NULL, tun_main, NULL) != 0) {
            close(fd);
            close(g_tun_wake[0]);
            close(g_tun_wake[1]);
            g_tun_fd = g_tun_wake[0] = g_tun_wake[1] = -1;
            g_bridge_alive = 0;
            rc = 2;
        } else {
            g_tun_on = 1;
        }
    }
    pthread_mutex_unlock(&g_tun_lock);
    return rc;
}

JNIEXPORT void JNICALL Java_com_talreria_network_VpkCore_stopTun(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    pthread_mutex_lock(&g_tun_lock);
    tun_stop_locked();
    pthread_mutex_unlock(&g_tun_lock);
}

JNIEXPORT void JNICALL Java_com_talreria_network_VpkCore_onNetworkChange(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    pthread_mutex_lock(&g_lock);
    g_network_changes++;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_talreria_network_VpkCore_setSystemDnsServers(JNIEnv *env, jclass cls, jstring csv) {
    (void) cls;
    const char *s = csv ? (*env)->GetStringUTFChars(env, csv, NULL) : NULL;
    pthread_mutex_lock(&g_lock);
    free(g_dns);
    g_dns = s ? strdup(s) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (s) (*env)->ReleaseStringUTFChars(env, csv, s);
}

JNIEXPORT void JNICALL Java_com_talreria_network_VpkCore_setVpnService(JNIEnv *env, jclass cls, jobject service) {
    (void) cls;
    jobject ref = service ? (*env)->NewGlobalRef(env, service) : NULL;
    pthread_mutex_lock(&g_lock);
    jobject old = g_vpn_service;
    g_vpn_service = ref;
    pthread_mutex_unlock(&g_lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
}
