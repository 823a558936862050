/*
 * STAND-IN for the app's native adb layer: libkiosk-lib (its JNI layer) over libadb-sixo (an adb
 * port), neither of which can be had here, together with the Android device on the USB cable and
 * the kiosk owner app installed on it. It is not adb: no USB transport, no protocol. It keeps an
 * in-memory adb server with the devices that registerAdbDevice joins and answers the commands that
 * AdbService and AdbClient send, against each device's state.
 *
 * A run plays a device with Java system properties, read when the device registers:
 *   adb.standin.serial  serial (default: STANDIN0001, STANDIN0002, ...)
 *   adb.standin.sdk     API level (default 28)
 *   adb.standin.state   "device" or "unauthorized" (default device)
 *   adb.standin.owner   a device owner already set, as package/full.ClassName (default none)
 * adbStop() unplugs every device. Each shell command is printed to stderr after its splitting.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DEVICES 8
#define MAX_PACKAGES 32
#define MAX_ARGS 64
#define NAME_LEN 256
#define OUT_LEN 8192

/* The owner app's own reaction to this broadcast: it gives up device owner. */
#define ACTION_GIVE_UP_OWNER "eu.dranovo.kioskconfigurator.action.DISABLE_DEV_OWNER"

typedef struct {
    char serial[NAME_LEN];
    char state[32];
    int sdk;
    int transport_id;
    char owner[NAME_LEN];
    char packages[MAX_PACKAGES][NAME_LEN];
    int package_count;
} device_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static device_t devices[MAX_DEVICES];
static int device_count;
static int server_running;
static int next_transport_id = 1;
static jobject connected_listener;
static jobject disconnected_listener;

static void append(char *out, const char *fmt, ...)
{
    size_t used = strlen(out);
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(out + used, OUT_LEN - used, fmt, ap);
    va_end(ap);
}

static void notify(JNIEnv *env, jobject listener, jstring text)
{
    if (listener == NULL)
        return;
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID m = (*env)->GetMethodID(env, cls, "onAdbResult", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, listener, m, text);
}

static void property(JNIEnv *env, const char *key, const char *fallback, char *out, size_t len)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, key));
    if (value == NULL) {
        snprintf(out, len, "%s", fallback);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, len, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static int find_package(device_t *dev, const char *pkg)
{
    for (int i = 0; i < dev->package_count; i++)
        if (strcmp(dev->packages[i], pkg) == 0)
            return i;
    return -1;
}

static void add_package(device_t *dev, const char *pkg)
{
    if (find_package(dev, pkg) < 0 && dev->package_count < MAX_PACKAGES)
        snprintf(dev->packages[dev->package_count++], NAME_LEN, "%s", pkg);
}

/* Writes the package of "package/Class", the part before the slash; 0 when there is no slash. */
static int package_of(const char *component, char *pkg)
{
    const char *slash = strchr(component, '/');
    snprintf(pkg, NAME_LEN, "%.*s", slash ? (int) (slash - component) : 0, component);
    return slash != NULL;
}

/* Whether pkg is the package of the device owner's component. */
static int owned_by(device_t *dev, const char *pkg)
{
    char owner_pkg[NAME_LEN];
    return package_of(dev->owner, owner_pkg) && strcmp(owner_pkg, pkg) == 0;
}

static void uninstall(device_t *dev, const char *pkg, char *out)
{
    int idx = find_package(dev, pkg);
    if (idx < 0) {
        append(out, "Failure [DELETE_FAILED_INTERNAL_ERROR]\n");
    } else if (owned_by(dev, pkg)) {
        append(out, "Failure [DELETE_FAILED_DEVICE_POLICY_MANAGER]\n");
    } else {
        memmove(dev->packages[idx], dev->packages[idx + 1], (size_t) (dev->package_count - idx - 1) * NAME_LEN);
        dev->package_count--;
        append(out, "Success\n");
    }
}

/* Splits a command line as the device's shell does: blanks separate words, quotes group them. */
static int split_shell(char *line, char *words[], int max)
{
    int count = 0;
    char *src = line, *dst = line;
    while (*src && count < max) {
        while (*src == ' ' || *src == '\t')
            src++;
        if (!*src)
            break;
        words[count++] = dst;
        while (*src && *src != ' ' && *src != '\t') {
            if (*src == '\'') {
                for (src++; *src && *src != '\''; )
                    *dst++ = *src++;
                if (*src) src++;
            } else if (*src == '"') {
                for (src++; *src && *src != '"'; ) {
                    if (*src == '\\' && src[1]) src++;
                    *dst++ = *src++;
                }
                if (*src) src++;
            } else if (*src == '\\' && src[1]) {
                src++;
                *dst++ = *src++;
            } else {
                *dst++ = *src++;
            }
        }
        if (*src) src++;
        *dst++ = '\0';
    }
    return count;
}

static void dpm_set_owner(device_t *dev, const char *arg, char *out)
{
    char pkg[NAME_LEN], component[NAME_LEN];
    if (!package_of(arg, pkg)) {
        append(out, "Error: bad component name: %s\n", arg);
        return;
    }
    const char *slash = strchr(arg, '/');
    if (slash[1] == '.')
        snprintf(component, sizeof component, "%s/%s%s", pkg, pkg, slash + 1);
    else
        snprintf(component, sizeof component, "%s", arg);
    if (find_package(dev, pkg) < 0)
        append(out, "Error: java.lang.IllegalArgumentException: Unknown admin: ComponentInfo{%s}\n", component);
    else if (dev->owner[0])
        append(out, "Error: java.lang.IllegalStateException: Trying to set the device owner, but device owner is already set.\n");
    else {
        snprintf(dev->owner, NAME_LEN, "%s", component);
        append(out, "Success: Device owner set to package %s\nActive admin set to component {%s}\n", pkg, component);
    }
}

static void am(device_t *dev, int argc, char *argv[], char *out)
{
    if (argc >= 3 && strcmp(argv[1], "start") == 0) {
        char pkg[NAME_LEN];
        if (package_of(argv[2], pkg) && find_package(dev, pkg) >= 0)
            append(out, "Starting: Intent { cmp=%s }\n", argv[2]);
        else
            append(out, "Error: Activity not started, unable to resolve Intent { cmp=%s }\n", argv[2]);
        return;
    }
    if (argc >= 2 && strcmp(argv[1], "broadcast") == 0) {
        const char *action = NULL, *pkg = NULL;
        char extras[OUT_LEN] = "";
        for (int i = 2; i < argc; i++) {
            if (strcmp(argv[i], "-a") == 0 && i + 1 < argc) {
                action = argv[++i];
            } else if (strcmp(argv[i], "--es") == 0 && i + 2 < argc) {
                append(extras, "%s%s=%s", extras[0] ? ", " : "", argv[i + 1], argv[i + 2]);
                i += 2;
            } else if (argv[i][0] == '-') {
                append(out, "Error: Unknown option: %s\n", argv[i]);
                return;
            } else {
                pkg = argv[i];
            }
        }
        append(out, "Broadcasting: Intent { act=%s", action ? action : "");
        if (pkg)
            append(out, " pkg=%s", pkg);
        if (extras[0])
            append(out, " (has extras: %s)", extras);
        append(out, " }\n");
        if (pkg && action && strcmp(action, ACTION_GIVE_UP_OWNER) == 0 && owned_by(dev, pkg))
            dev->owner[0] = '\0';
        append(out, "Broadcast completed: result=0\n");
        return;
    }
    append(out, "Error: unknown command for am\n");
}

static void shell(device_t *dev, char *line, char *out)
{
    char *argv[MAX_ARGS];
    int argc = split_shell(line, argv, MAX_ARGS);
    fprintf(stderr, "[%s]$", dev->serial);
    for (int i = 0; i < argc; i++)
        fprintf(stderr, " <%s>", argv[i]);
    fprintf(stderr, "\n");
    if (argc == 0)
        return;

    if (strcmp(argv[0], "pm") == 0 && argc >= 3 && strcmp(argv[1], "list") == 0 && strcmp(argv[2], "packages") == 0) {
        for (int i = 0; i < dev->package_count; i++)
            append(out, "package:%s\n", dev->packages[i]);
    } else if (strcmp(argv[0], "pm") == 0 && argc >= 3 && strcmp(argv[1], "uninstall") == 0) {
        uninstall(dev, argv[2], out);
    } else if (strcmp(argv[0], "dumpsys") == 0 && argc >= 2 && strcmp(argv[1], "device_policy") == 0) {
        char owner_pkg[NAME_LEN];
        append(out, "Current Device Policy Manager state:\n");
        if (package_of(dev->owner, owner_pkg))
            append(out, "  Device Owner: \n    admin=ComponentInfo{%s}\n    name=\n    package=%s\n",
                   dev->owner, owner_pkg);
    } else if (strcmp(argv[0], "getprop") == 0) {
        if (argc >= 2 && strcmp(argv[1], "ro.build.version.sdk") == 0)
            append(out, "%d\n", dev->sdk);
        else
            append(out, "\n");
    } else if (strcmp(argv[0], "dpm") == 0 && argc >= 3 && strcmp(argv[1], "set-device-owner") == 0) {
        dpm_set_owner(dev, argv[2], out);
    } else if (strcmp(argv[0], "appops") == 0 && argc >= 5 && strcmp(argv[1], "set") == 0) {
        if (strcmp(argv[4], "allow") != 0 && strcmp(argv[4], "deny") != 0 && strcmp(argv[4], "ignore") != 0)
            append(out, "Error: Mode %s is not valid\n", argv[4]);
    } else if (strcmp(argv[0], "appops") == 0) {
        append(out, "Error: Unknown command: %s\n", argc >= 2 ? argv[1] : "");
    } else if (strcmp(argv[0], "am") == 0) {
        am(dev, argc, argv, out);
    } else {
        append(out, "/system/bin/sh: %s: not found\n", argv[0]);
    }
}

static void install(device_t *dev, int argc, char *argv[], char *out)
{
    const char *path = argc >= 2 ? argv[argc - 1] : "";
    FILE *apk = fopen(path, "r");
    if (apk == NULL) {
        append(out, "adb: failed to stat %s: No such file or directory\n", path);
        return;
    }
    char line[NAME_LEN], pkg[NAME_LEN] = "";
    while (fgets(line, sizeof line, apk))
        if (strncmp(line, "package=", 8) == 0)
            sscanf(line + 8, "%255s", pkg);
    fclose(apk);
    int replace = 0;
    for (int i = 1; i < argc - 1; i++)
        replace |= strcmp(argv[i], "-r") == 0;
    append(out, "Performing Streamed Install\n");
    if (!pkg[0])
        append(out, "adb: failed to install %s: Failure [INSTALL_PARSE_FAILED_NOT_APK]\n", path);
    else if (find_package(dev, pkg) >= 0 && !replace)
        append(out, "adb: failed to install %s: Failure [INSTALL_FAILED_ALREADY_EXISTS: Attempt to re-install %s without first uninstalling.]\n", path, pkg);
    else {
        add_package(dev, pkg);
        append(out, "Success\n");
    }
}

static void run_command(int argc, char *argv[], char *out)
{
    const char *serial = NULL;
    if (!server_running) {
        append(out, "error: cannot connect to daemon\n");
        return;
    }
    if (argc >= 2 && strcmp(argv[0], "-s") == 0) {
        serial = argv[1];
        argc -= 2;
        argv += 2;
    }
    if (argc == 0)
        return;
    if (strcmp(argv[0], "devices") == 0) {
        append(out, "List of devices attached\n");
        for (int i = 0; i < device_count; i++) {
            device_t *dev = &devices[i];
            if (strcmp(dev->state, "device") == 0)
                append(out, "%-22s device product:standin model:Standin_Device device:standin transport_id:%d\n",
                       dev->serial, dev->transport_id);
            else
                append(out, "%-22s %s usb:1-1 transport_id:%d\n", dev->serial, dev->state, dev->transport_id);
        }
        append(out, "\n");
        return;
    }

    device_t *dev = NULL;
    if (serial != NULL) {
        for (int i = 0; i < device_count; i++)
            if (strcmp(devices[i].serial, serial) == 0)
                dev = &devices[i];
        if (dev == NULL) {
            append(out, "error: device '%s' not found\n", serial);
            return;
        }
    } else if (device_count == 0) {
        append(out, "error: no devices/emulators found\n");
        return;
    } else if (device_count > 1) {
        append(out, "error: more than one device/emulator\n");
        return;
    } else {
        dev = &devices[0];
    }
    if (strcmp(dev->state, "device") != 0) {
        append(out, "error: device unauthorized.\nOtherwise check for a confirmation dialog on your device.\n");
        return;
    }

    if (strcmp(argv[0], "shell") == 0) {
        /* adb joins the shell arguments with spaces into one command line for the device. */
        char line[OUT_LEN] = "";
        for (int i = 1; i < argc; i++)
            append(line, "%s%s", i > 1 ? " " : "", argv[i]);
        shell(dev, line, out);
    } else if (strcmp(argv[0], "install") == 0) {
        install(dev, argc, argv, out);
    } else if (strcmp(argv[0], "uninstall") == 0 && argc >= 2) {
        uninstall(dev, argv[1], out);
    } else {
        append(out, "adb: unknown command %s\n", argv[0]);
    }
}

static jstring exec(JNIEnv *env, jobjectArray args)
{
    int argc = args ? (*env)->GetArrayLength(env, args) : 0;
    char *argv[MAX_ARGS];
    char *out = calloc(1, OUT_LEN);
    if (argc > MAX_ARGS)
        argc = MAX_ARGS;
    for (int i = 0; i < argc; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *chars = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : "";
        argv[i] = strdup(chars);
        if (arg)
            (*env)->ReleaseStringUTFChars(env, arg, chars);
    }
    pthread_mutex_lock(&lock);
    run_command(argc, argv, out);
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < argc; i++)
        free(argv[i]);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

static void set_listener(JNIEnv *env, jobject *slot, jobject listener)
{
    pthread_mutex_lock(&lock);
    if (*slot)
        (*env)->DeleteGlobalRef(env, *slot);
    *slot = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_eu_dranovo_kioskconfigurator_AdbService_nativeInit(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jboolean JNICALL Java_eu_dranovo_kioskconfigurator_AdbService_adbStart(JNIEnv *env, jclass cls, jstring path)
{
    pthread_mutex_lock(&lock);
    server_running = 1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_eu_dranovo_kioskconfigurator_AdbService_isServerRunning(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    int running = server_running;
    pthread_mutex_unlock(&lock);
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_eu_dranovo_kioskconfigurator_AdbService_adbStop(JNIEnv *env, jclass cls)
{
    char serials[MAX_DEVICES][NAME_LEN];
    pthread_mutex_lock(&lock);
    int count = device_count;
    for (int i = 0; i < count; i++)
        snprintf(serials[i], NAME_LEN, "%s", devices[i].serial);
    device_count = 0;
    server_running = 0;
    jobject listener = disconnected_listener ? (*env)->NewLocalRef(env, disconnected_listener) : NULL;
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < count; i++)
        notify(env, listener, (*env)->NewStringUTF(env, serials[i]));
}

JNIEXPORT void JNICALL Java_eu_dranovo_kioskconfigurator_AdbService_setOnConnectedListener(JNIEnv *env, jclass cls, jobject listener)
{
    set_listener(env, &connected_listener, listener);
}

JNIEXPORT void JNICALL Java_eu_dranovo_kioskconfigurator_AdbService_setOnDisconnectedListener(JNIEnv *env, jclass cls, jobject listener)
{
    set_listener(env, &disconnected_listener, listener);
}

JNIEXPORT jboolean JNICALL Java_eu_dranovo_kioskconfigurator_AdbService_isAdbDevice(JNIEnv *env, jclass cls, jint fd)
{
    return fd >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_eu_dranovo_kioskconfigurator_AdbService_registerAdbDevice(JNIEnv *env, jclass cls, jint fd)
{
    char sdk[16], owner[NAME_LEN], numbered[32], pkg[NAME_LEN];
    pthread_mutex_lock(&lock);
    if (!server_running || device_count == MAX_DEVICES) {
        pthread_mutex_unlock(&lock);
        return;
    }
    device_t *dev = &devices[device_count++];
    memset(dev, 0, sizeof *dev);
    dev->transport_id = next_transport_id++;
    snprintf(numbered, sizeof numbered, "STANDIN%04d", dev->transport_id);
    property(env, "adb.standin.serial", numbered, dev->serial, sizeof dev->serial);
    property(env, "adb.standin.state", "device", dev->state, sizeof dev->state);
    property(env, "adb.standin.sdk", "28", sdk, sizeof sdk);
    property(env, "adb.standin.owner", "", owner, sizeof owner);
    dev->sdk = atoi(sdk);
    add_package(dev, "android");
    add_package(dev, "com.android.settings");
    add_package(dev, "com.android.shell");
    if (package_of(owner, pkg)) {
        add_package(dev, pkg);
        snprintf(dev->owner, NAME_LEN, "%s", owner);
    }
    int authorized = strcmp(dev->state, "device") == 0;
    jstring serial = (*env)->NewStringUTF(env, dev->serial);
    jobject listener = connected_listener ? (*env)->NewLocalRef(env, connected_listener) : NULL;
    pthread_mutex_unlock(&lock);
    if (authorized)
        notify(env, listener, serial);
}

JNIEXPORT jlong JNICALL Java_eu_dranovo_kioskconfigurator_AdbClient_createAdbClient(JNIEnv *env, jobject self)
{
    return (jlong) (intptr_t) calloc(1, 1);
}

JNIEXPORT void JNICALL Java_eu_dranovo_kioskconfigurator_AdbClient_destroyAdbClient(JNIEnv *env, jobject self, jlong ptr)
{
    free((void *) (intptr_t) ptr);
}

JNIEXPORT jstring JNICALL Java_eu_dranovo_kioskconfigurator_AdbClient_execAdbCommand2(JNIEnv *env, jobject self, jlong ptr, jobjectArray args)
{
    return exec(env, args);
}

JNIEXPORT jint JNICALL Java_eu_dranovo_kioskconfigurator_AdbClient_execAdbCommand(JNIEnv *env, jobject self, jlong ptr, jobject listener, jobjectArray args)
{
    notify(env, listener, exec(env, args));
    return 0;
}
