/*
 * Stand-in for the openvpn executable (the asset pie_openvpn.<abi> that OpenVpnProtocol copies to
 * cacheDir/openvpn and OpenVpnProcessThread runs as `openvpn --config <file>`).
 *
 * It reads the config, listens on the unix socket of its `management <path> unix` line (the app's
 * OpenVpnManagementThread connects to it as a client), holds until `hold release`, checks that the
 * pkcs12 or secret file the config names exists (>FATAL: when not), reports the states WAIT, AUTH,
 * GET_CONFIG (TLS mode only), ASSIGN_IP and ADD_ROUTES, and asks NEED-OK for IFCONFIG, each ROUTE,
 * each DNSSERVER and OPENTUN, one at a time. After `needok 'OPENTUN' ok` it reports CONNECTED and
 * stays until it is signalled, its management client goes away, or `signal SIGTERM|SIGINT` comes.
 * A cancelled NEED-OK gives >FATAL: and an exit. It contacts no server: in pull mode the address
 * and route stand for what a server pushes (10.8.0.2/255.255.255.0, 0.0.0.0/0.0.0.0). No tun
 * descriptor is expected with `needok 'OPENTUN' ok` (the host's LocalSocket passes none).
 */
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#define MAX_ITEMS 32

static char management_path[4096];
static int management_hold;
static char pkcs12[1024], secret[1024];
static char ifconfig_local[64], ifconfig_remote[64];
static char topology[16] = "net30";
static char remote_host[256], remote_port[16] = "1194";
static char dev[32] = "tun";
static int tun_mtu = 1500;
static char routes[MAX_ITEMS][2][64];
static int route_count;
static char dns_servers[MAX_ITEMS][64];
static int dns_count;

static int bound;
static ino_t bound_inode;
static int client = -1;
static char input[4096];
static size_t input_len;
static int hold_released;
static int state_on;
/* The NEED-OK being waited for, and its answer: 0 none yet, 1 ok, -1 cancel. */
static const char *pending_needok;
static int needok_answer;

static void cleanup(void)
{
    struct stat st;
    /* A newer openvpn may have bound the same path since: its socket is left alone. */
    if (bound && stat(management_path, &st) == 0 && st.st_ino == bound_inode) {
        unlink(management_path);
    }
}

static void on_signal(int sig)
{
    cleanup();
    _exit(128 + sig);
}

static void log_line(const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    vprintf(fmt, ap);
    va_end(ap);
    putchar('\n');
    fflush(stdout);
}

/* Writes one management line, ended with \r\n as openvpn does. */
static void send_line(const char *fmt, ...)
{
    char line[1024];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(line, sizeof(line) - 2, fmt, ap);
    va_end(ap);
    if (n < 0 || n > (int) sizeof(line) - 3) {
        n = sizeof(line) - 3;
    }
    line[n++] = '\r';
    line[n++] = '\n';
    for (int off = 0; off < n;) {
        ssize_t w = send(client, line + off, n - off, MSG_NOSIGNAL);
        if (w < 0) {
            if (errno == EINTR) {
                continue;
            }
            log_line("MANAGEMENT: write to client failed: %s", strerror(errno));
            exit(1);
        }
        off += w;
    }
}

static void send_state(const char *name, const char *desc, const char *local, const char *remote,
                       const char *port)
{
    if (state_on) {
        send_line(">STATE:%ld,%s,%s,%s,%s,%s,,,", (long) time(NULL), name, desc, local, remote, port);
    }
}

static void fatal(const char *fmt, ...)
{
    char message[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(message, sizeof(message), fmt, ap);
    va_end(ap);
    log_line("%s", message);
    if (client >= 0) {
        send_line(">FATAL:%s", message);
    }
    log_line("Exiting due to fatal error");
    exit(1);
}

static void handle_command(char *line)
{
    char *argv[4];
    int argc = 0;
    for (char *tok = strtok(line, " \t"); tok && argc < 4; tok = strtok(NULL, " \t")) {
        argv[argc++] = tok;
    }
    if (argc == 0) {
        return;
    }
    if (argc == 2 && !strcmp(argv[0], "hold") && !strcmp(argv[1], "release")) {
        hold_released = 1;
        send_line("SUCCESS: hold release succeeded");
    } else if (argc == 2 && !strcmp(argv[0], "state") && (!strcmp(argv[1], "on") || !strcmp(argv[1], "off"))) {
        state_on = !strcmp(argv[1], "on");
        send_line("SUCCESS: real-time state notification set to %s", state_on ? "ON" : "OFF");
    } else if (argc == 3 && !strcmp(argv[0], "needok")) {
        char *type = argv[1];
        size_t len = strlen(type);
        if (len >= 2 && type[0] == '\'' && type[len - 1] == '\'') {
            type[len - 1] = '\0';
            type++;
        }
        int answer = !strcmp(argv[2], "ok") ? 1 : !strcmp(argv[2], "cancel") ? -1 : 0;
        if (!pending_needok || strcmp(type, pending_needok) || answer == 0) {
            send_line("ERROR: The 'needok' command is not currently available");
        } else {
            needok_answer = answer;
            send_line("SUCCESS: needok command succeeded");
        }
    } else if (argc == 2 && !strcmp(argv[0], "signal")
               && (!strcmp(argv[1], "SIGTERM") || !strcmp(argv[1], "SIGINT"))) {
        send_line("SUCCESS: signal %s thrown", argv[1]);
        log_line("%s received, process exiting", argv[1]);
        exit(0);
    } else {
        send_line("ERROR: unknown command, enter 'help' for more options");
    }
}

/* Reads and handles management commands for up to timeout_ms (-1: until something arrives). */
static void serve(int timeout_ms)
{
    struct pollfd pfd = {client, POLLIN, 0};
    int r = poll(&pfd, 1, timeout_ms);
    if (r < 0 && errno != EINTR) {
        fatal("MANAGEMENT: poll failed: %s", strerror(errno));
    }
    if (r <= 0) {
        return;
    }
    ssize_t n = read(client, input + input_len, sizeof(input) - 1 - input_len);
    if (n <= 0) {
        log_line("MANAGEMENT: Client disconnected");
        exit(0);
    }
    input_len += n;
    char *start = input, *nl;
    while ((nl = memchr(start, '\n', input + input_len - start))) {
        *nl = '\0';
        if (nl > start && nl[-1] == '\r') {
            nl[-1] = '\0';
        }
        handle_command(start);
        start = nl + 1;
    }
    input_len -= start - input;
    memmove(input, start, input_len);
    if (input_len == sizeof(input) - 1) {
        input_len = 0;
    }
}

/* Handles commands for about ms milliseconds: the time a step of the connection takes. */
static void pause_ms(int ms)
{
    struct timespec now, end;
    clock_gettime(CLOCK_MONOTONIC, &end);
    end.tv_sec += ms / 1000;
    end.tv_nsec += (ms % 1000) * 1000000L;
    for (;;) {
        clock_gettime(CLOCK_MONOTONIC, &now);
        long left = (end.tv_sec - now.tv_sec) * 1000 + (end.tv_nsec - now.tv_nsec) / 1000000;
        if (left <= 0) {
            return;
        }
        serve((int) left);
    }
}

/* Asks for one NEED-OK and waits for its answer; a cancel is fatal. */
static void need_ok(const char *name, const char *fmt, ...)
{
    char msg[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof(msg), fmt, ap);
    va_end(ap);
    pending_needok = name;
    needok_answer = 0;
    send_line(">NEED-OK:Need '%s' confirmation MSG:%s", name, msg);
    while (needok_answer == 0) {
        serve(-1);
    }
    pending_needok = NULL;
    if (needok_answer < 0) {
        if (!strcmp(name, "OPENTUN")) {
            fatal("Cannot open TUN: the management interface cancelled OPENTUN");
        }
        fatal("%s %s was cancelled by the management interface", name, msg);
    }
}

static void copy(char *dst, size_t size, const char *src)
{
    snprintf(dst, size, "%s", src ? src : "");
}

static void read_config(const char *file)
{
    FILE *f = fopen(file, "r");
    if (!f) {
        fprintf(stdout, "Options error: cannot open config file %s: %s\n", file, strerror(errno));
        exit(1);
    }
    char line[2048];
    while (fgets(line, sizeof(line), f)) {
        char *argv[6];
        int argc = 0;
        for (char *tok = strtok(line, " \t\r\n"); tok && argc < 6; tok = strtok(NULL, " \t\r\n")) {
            if (argc == 0 && (tok[0] == '#' || tok[0] == ';')) {
                break;
            }
            argv[argc++] = tok;
        }
        if (argc == 0) {
            continue;
        }
        const char *opt = argv[0];
        const char *a1 = argc > 1 ? argv[1] : NULL, *a2 = argc > 2 ? argv[2] : NULL;
        if (!strcmp(opt, "management") && a1 && a2 && !strcmp(a2, "unix")) {
            copy(management_path, sizeof(management_path), a1);
        } else if (!strcmp(opt, "management-hold")) {
            management_hold = 1;
        } else if (!strcmp(opt, "pkcs12") && a1) {
            copy(pkcs12, sizeof(pkcs12), a1);
        } else if (!strcmp(opt, "secret") && a1) {
            copy(secret, sizeof(secret), a1);
        } else if (!strcmp(opt, "ifconfig") && a1 && a2) {
            copy(ifconfig_local, sizeof(ifconfig_local), a1);
            copy(ifconfig_remote, sizeof(ifconfig_remote), a2);
        } else if (!strcmp(opt, "topology") && a1) {
            copy(topology, sizeof(topology), a1);
        } else if (!strcmp(opt, "remote") && a1) {
            copy(remote_host, sizeof(remote_host), a1);
            if (a2) {
                copy(remote_port, sizeof(remote_port), a2);
            }
        } else if (!strcmp(opt, "dev") && a1) {
            copy(dev, sizeof(dev), a1);
        } else if (!strcmp(opt, "tun-mtu") && a1) {
            tun_mtu = atoi(a1);
        } else if (!strcmp(opt, "route") && a1 && route_count < MAX_ITEMS) {
            copy(routes[route_count][0], sizeof(routes[0][0]), a1);
            copy(routes[route_count][1], sizeof(routes[0][1]), a2 ? a2 : "255.255.255.255");
            route_count++;
        } else if (!strcmp(opt, "dhcp-option") && a1 && a2 && !strcmp(a1, "DNS") && dns_count < MAX_ITEMS) {
            copy(dns_servers[dns_count++], sizeof(dns_servers[0]), a2);
        }
    }
    fclose(f);
    if (!management_path[0]) {
        log_line("Options error: this openvpn needs a 'management <path> unix' line in %s", file);
        exit(1);
    }
}

static void accept_management_client(void)
{
    struct sockaddr_un addr;
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    const char *slash = strrchr(management_path, '/');
    if (strlen(management_path) < sizeof(addr.sun_path)) {
        strcpy(addr.sun_path, management_path);
    } else if (slash) {
        /* Too long for sun_path (the host's test directories are deep): bind through the
           directory's descriptor, which names the same file. */
        char dir[sizeof(management_path)];
        snprintf(dir, sizeof(dir), "%.*s", (int) (slash - management_path), management_path);
        int dir_fd = open(dir[0] ? dir : "/", O_RDONLY | O_DIRECTORY);
        if (dir_fd < 0) {
            log_line("MANAGEMENT: cannot open directory %s: %s", dir, strerror(errno));
            exit(1);
        }
        if (snprintf(addr.sun_path, sizeof(addr.sun_path), "/proc/self/fd/%d%s", dir_fd, slash)
                >= (int) sizeof(addr.sun_path)) {
            log_line("MANAGEMENT: socket name too long: %s", management_path);
            exit(1);
        }
    } else {
        log_line("MANAGEMENT: socket path too long: %s", management_path);
        exit(1);
    }
    unlink(management_path);
    int server = socket(AF_UNIX, SOCK_STREAM, 0);
    if (server < 0 || bind(server, (struct sockaddr *) &addr, sizeof(addr)) < 0 || listen(server, 1) < 0) {
        log_line("MANAGEMENT: Socket bind failed on unix domain socket %s: %s", management_path, strerror(errno));
        exit(1);
    }
    struct stat st;
    bound = stat(management_path, &st) == 0;
    bound_inode = st.st_ino;
    atexit(cleanup);
    log_line("MANAGEMENT: unix domain socket listening on %s", management_path);
    while ((client = accept(server, NULL, NULL)) < 0) {
        if (errno != EINTR) {
            log_line("MANAGEMENT: accept failed: %s", strerror(errno));
            exit(1);
        }
    }
    close(server);
    log_line("MANAGEMENT: Client connected from %s", management_path);
}

static void check_key_file(const char *kind, const char *path)
{
    FILE *f = fopen(path, "rb");
    if (!f) {
        fatal("Cannot open %s file %s: %s", kind, path, strerror(errno));
    }
    fclose(f);
}

int main(int argc, char **argv)
{
    const char *config = NULL;
    for (int i = 1; i < argc; i++) {
        if (!strcmp(argv[i], "--config") && i + 1 < argc) {
            config = argv[++i];
        } else {
            printf("Options error: Unrecognized option or missing parameter(s): %s\n", argv[i]);
            return 1;
        }
    }
    if (!config) {
        printf("Options error: no --config given\n");
        return 1;
    }
    setvbuf(stdout, NULL, _IOLBF, 0);
    signal(SIGTERM, on_signal);
    signal(SIGINT, on_signal);

    read_config(config);
    log_line("OpenVPN stand-in starting, config %s", config);
    accept_management_client();
    send_line(">INFO:OpenVPN Management Interface Version 1 -- type 'help' for more info");

    if (management_hold) {
        log_line("Need hold release from management interface, waiting...");
        send_line(">HOLD:Waiting for hold release:0");
        while (!hold_released) {
            serve(-1);
        }
    }

    int tls = !secret[0];
    if (secret[0]) {
        check_key_file("secret", secret);
        log_line("Static Encrypt/Decrypt: key file %s", secret);
    }
    if (pkcs12[0]) {
        check_key_file("pkcs12", pkcs12);
        log_line("Loaded PKCS#12 file %s", pkcs12);
    }

    pause_ms(100);
    if (tls) {
        send_state("WAIT", "", "", "", "");
        pause_ms(100);
        send_state("AUTH", "", "", "", "");
        pause_ms(100);
        send_state("GET_CONFIG", "", "", "", "");
        pause_ms(100);
    }

    /* In pull mode these stand for what the server pushes. */
    const char *local = ifconfig_local[0] ? ifconfig_local : "10.8.0.2";
    const char *netmask_or_remote = ifconfig_remote[0] ? ifconfig_remote : "255.255.255.0";
    send_state("ASSIGN_IP", "", local, "", "");
    need_ok("IFCONFIG", "%s %s %d %s", local, netmask_or_remote, tun_mtu, topology);

    send_state("ADD_ROUTES", "", "", "", "");
    if (route_count == 0) {
        need_ok("ROUTE", "0.0.0.0 0.0.0.0");
    }
    for (int i = 0; i < route_count; i++) {
        need_ok("ROUTE", "%s %s", routes[i][0], routes[i][1]);
    }
    for (int i = 0; i < dns_count; i++) {
        need_ok("DNSSERVER", "%s", dns_servers[i]);
    }
    need_ok("OPENTUN", "%s", strncmp(dev, "tun", 3) ? dev : "tun");

    log_line("Initialization Sequence Completed");
    send_state("CONNECTED", "SUCCESS", local, remote_host, remote_port);

    for (;;) {
        serve(-1);
    }
}
