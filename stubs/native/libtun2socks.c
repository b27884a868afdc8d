/*
 * Stand-in for the native tun2socks library of app.dalnelia.tunnel.Tun2Socks (the real one moves
 * the tun interface's packets to a SOCKS server). startTun2Socks holds the tunnel's place: it
 * blocks until terminateTun2Socks is called, then returns 0. It reads and writes nothing.
 */
#include <jni.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;
static int stop_requested = 0;

JNIEXPORT jint JNICALL Java_app_dalnelia_tunnel_Tun2Socks_startTun2Socks(JNIEnv *env, jclass cls,
        jint fd, jint mtu, jstring ip, jstring netmask, jstring socks, jstring udpgw, jint transparent_dns)
{
    pthread_mutex_lock(&lock);
    while (!stop_requested)
        pthread_cond_wait(&stopped, &lock);
    /* a terminate that came before the start ends this start at once */
    stop_requested = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_app_dalnelia_tunnel_Tun2Socks_terminateTun2Socks(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    stop_requested = 1;
    pthread_cond_broadcast(&stopped);
    pthread_mutex_unlock(&lock);
}
