/* Stand-in for the plugins' maker's native player library (a renderer and a camera device: not
 * rebuilt, its source is not here). It keeps players per handle with one render each, remembers
 * the callback given to Init and the render type given to CreateRender, and reports
 * PlayerStateCallback(type, clientPtr, position, total, state, 0) from StartVideo, PlayVideo and
 * DragVideo. Screenshot writes a PPM image of the render's size; RecordPlayer copies the playing
 * file to the clip path; SaveMP4File copies source to target on a thread, reporting
 * MakeMP4FileProgressCallback(0, fraction done, state) per chunk (state 0 running, 1 done,
 * -1 failed or cancelled), until CancelSaveMP4File stops it. Unknown handles and unreadable
 * files report failure (-1 or false). */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <unistd.h>

#define MAX_PLAYERS 64
#define CHUNK 65536

typedef struct {
  int used, has_render, type, width, height, playing, paused;
  jlong client, position, talk_bytes;
  char path[4096];
} player_t;

static player_t players[MAX_PLAYERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject callback;
static JavaVM *vm;
static volatile int saving, save_cancel;

static player_t *player(jlong handle) {
  if (handle < 1 || handle > MAX_PLAYERS || !players[handle - 1].used) {
    return NULL;
  }
  return &players[handle - 1];
}

static int readable(const char *path) {
  FILE *f = fopen(path, "rb");
  if (f) fclose(f);
  return f != NULL;
}

static void report(JNIEnv *env, player_t *p) {
  if (!callback) return;
  jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback),
                                    "PlayerStateCallback", "(IJJJJJ)V");
  (*env)->CallVoidMethod(env, callback, m, (jint) p->type, p->client, p->position, (jlong) 0,
                         (jlong) (p->paused ? 2 : 1), (jlong) 0);
}

static int copy_file(const char *src, const char *dst) {
  FILE *in = fopen(src, "rb"), *out = in ? fopen(dst, "wb") : NULL;
  char buf[CHUNK];
  size_t n;
  int ok = in && out;
  while (ok && (n = fread(buf, 1, sizeof buf, in)) > 0) {
    ok = fwrite(buf, 1, n, out) == n;
  }
  if (in) fclose(in);
  if (out && fclose(out) != 0) ok = 0;
  return ok;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_dralenex_AppPlayerPluginJNI_##name

FN(jint, Init)(JNIEnv *env, jclass c, jobject cb) {
  if (callback) (*env)->DeleteGlobalRef(env, callback);
  callback = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
  return 0;
}

FN(jint, DeInit)(JNIEnv *env, jclass c) {
  if (callback) (*env)->DeleteGlobalRef(env, callback);
  callback = NULL;
  return 0;
}

FN(jlong, CreateAppPlayer)(JNIEnv *env, jclass c) {
  pthread_mutex_lock(&lock);
  for (int i = 0; i < MAX_PLAYERS; i++) {
    if (!players[i].used) {
      memset(&players[i], 0, sizeof players[i]);
      players[i].used = 1;
      pthread_mutex_unlock(&lock);
      return i + 1;
    }
  }
  pthread_mutex_unlock(&lock);
  return 0;
}

FN(jint, CreateRender)(JNIEnv *env, jclass c, jobject plugin, jobject surface, jint width,
                       jint height, jint type, jlong handle, jlong client) {
  player_t *p = player(handle);
  if (!p || !surface) return -1;
  p->has_render = 1;
  p->width = width;
  p->height = height;
  p->type = type;
  p->client = client;
  return 0;
}

FN(jint, destroyRender)(JNIEnv *env, jclass c, jlong handle) {
  player_t *p = player(handle);
  if (!p) return -1;
  p->used = 0;
  return 0;
}

FN(jint, changeSizeRender)(JNIEnv *env, jclass c, jlong handle, jint width, jint height) {
  player_t *p = player(handle);
  if (!p || !p->has_render) return -1;
  p->width = width;
  p->height = height;
  return 0;
}

FN(jint, StartVideo)(JNIEnv *env, jclass c, jlong handle, jint type, jlong client, jstring path) {
  player_t *p = player(handle);
  if (!p || !path) return -1;
  const char *s = (*env)->GetStringUTFChars(env, path, NULL);
  int ok = strlen(s) < sizeof p->path && readable(s);
  if (ok) strcpy(p->path, s);
  (*env)->ReleaseStringUTFChars(env, path, s);
  if (!ok) return -1;
  p->client = client;
  p->playing = 1;
  p->paused = 0;
  p->position = 0;
  report(env, p);
  return 0;
}

FN(jint, StopVideo)(JNIEnv *env, jclass c, jlong handle) {
  player_t *p = player(handle);
  if (!p) return -1;
  p->playing = 0;
  p->path[0] = 0;
  return 0;
}

FN(jint, PlayVideo)(JNIEnv *env, jclass c, jlong handle, jlong pts) {
  player_t *p = player(handle);
  if (!p || !p->playing) return -1;
  p->paused = 0;
  p->position = pts;
  report(env, p);
  return 0;
}

FN(jint, PauseVideo)(JNIEnv *env, jclass c, jlong handle) {
  player_t *p = player(handle);
  if (!p || !p->playing) return -1;
  p->paused = 1;
  return 0;
}

/* Speed, sound and talk switches have no effect without a device: they only need the player. */
FN(jint, SpeedVideo)(JNIEnv *env, jclass c, jlong handle, jfloat speed) {
  return player(handle) ? 0 : -1;
}

FN(jint, DragVideo)(JNIEnv *env, jclass c, jlong handle, jint offset) {
  player_t *p = player(handle);
  if (!p || !p->playing) return -1;
  p->position = offset;
  report(env, p);
  return (jint) p->position;
}

FN(jint, StartVoice)(JNIEnv *env, jclass c, jlong handle, jlong client, jint type, jboolean mute) {
  return player(handle) ? 0 : -1;
}

FN(jint, StopVoice)(JNIEnv *env, jclass c, jlong handle) {
  return player(handle) ? 0 : -1;
}

FN(jint, StartTalk)(JNIEnv *env, jclass c, jlong handle, jlong client, jint type, jboolean mute) {
  return player(handle) ? 0 : -1;
}

FN(jint, StopTalk)(JNIEnv *env, jclass c, jlong handle) {
  return player(handle) ? 0 : -1;
}

FN(jint, TalkData)(JNIEnv *env, jclass c, jlong handle, jbyteArray data, jint len) {
  pthread_mutex_lock(&lock);
  player_t *p = player(handle);
  jint ret = -1;
  if (p && data && len >= 0 && len <= (*env)->GetArrayLength(env, data)) {
    p->talk_bytes += len;
    ret = (jint) p->talk_bytes;
  }
  pthread_mutex_unlock(&lock);
  return ret;
}

FN(jboolean, Screenshot)(JNIEnv *env, jclass c, jlong handle, jstring path) {
  player_t *p = player(handle);
  if (!p || !p->has_render || !path) return JNI_FALSE;
  const char *s = (*env)->GetStringUTFChars(env, path, NULL);
  FILE *f = fopen(s, "wb");
  (*env)->ReleaseStringUTFChars(env, path, s);
  if (!f) return JNI_FALSE;
  fprintf(f, "P6\n%d %d\n255\n", p->width, p->height);
  for (long i = 0; i < (long) p->width * p->height; i++) {
    fputc(128, f);
    fputc(128, f);
    fputc(128, f);
  }
  return fclose(f) == 0;
}

FN(jboolean, RecordPlayer)(JNIEnv *env, jclass c, jlong handle, jlong beg, jlong end,
                           jstring src, jstring dst) {
  if (!player(handle) || !src || !dst) return JNI_FALSE;
  const char *s = (*env)->GetStringUTFChars(env, src, NULL);
  const char *d = (*env)->GetStringUTFChars(env, dst, NULL);
  int ok = copy_file(s, d);
  (*env)->ReleaseStringUTFChars(env, src, s);
  (*env)->ReleaseStringUTFChars(env, dst, d);
  return ok ? JNI_TRUE : JNI_FALSE;
}

typedef struct {
  FILE *in, *out;
  long total;
  jobject cb;
  char dst[4096];
} save_t;

static void *save_thread(void *arg) {
  save_t *job = arg;
  JNIEnv *env;
  (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
  jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, job->cb),
                                    "MakeMP4FileProgressCallback", "(JFI)V");
  char buf[CHUNK];
  long done = 0;
  size_t n;
  int state = 1;
  while ((n = fread(buf, 1, sizeof buf, job->in)) > 0) {
    if (save_cancel || fwrite(buf, 1, n, job->out) != n) {
      state = -1;
      break;
    }
    done += n;
    if (done < job->total) {
      (*env)->CallVoidMethod(env, job->cb, m, (jlong) 0, (jfloat) done / job->total, (jint) 0);
    }
    usleep(2000);
  }
  fclose(job->in);
  if (fclose(job->out) != 0) state = -1;
  if (state < 0) unlink(job->dst);
  (*env)->CallVoidMethod(env, job->cb, m, (jlong) 0, state > 0 ? 1.0f : (jfloat) 0, (jint) state);
  (*env)->DeleteGlobalRef(env, job->cb);
  free(job);
  (*vm)->DetachCurrentThread(vm);
  saving = 0;
  return NULL;
}

FN(jboolean, SaveMP4File)(JNIEnv *env, jclass c, jobject cb, jstring src, jstring dst) {
  if (!cb || !src || !dst || saving) return JNI_FALSE;
  save_t *job = calloc(1, sizeof *job);
  const char *s = (*env)->GetStringUTFChars(env, src, NULL);
  const char *d = (*env)->GetStringUTFChars(env, dst, NULL);
  job->in = fopen(s, "rb");
  job->out = job->in && strlen(d) < sizeof job->dst ? fopen(d, "wb") : NULL;
  if (job->out) strcpy(job->dst, d);
  (*env)->ReleaseStringUTFChars(env, src, s);
  (*env)->ReleaseStringUTFChars(env, dst, d);
  if (!job->out) {
    if (job->in) fclose(job->in);
    free(job);
    return JNI_FALSE;
  }
  fseek(job->in, 0, SEEK_END);
  job->total = ftell(job->in);
  fseek(job->in, 0, SEEK_SET);
  job->cb = (*env)->NewGlobalRef(env, cb);
  (*env)->GetJavaVM(env, &vm);
  saving = 1;
  save_cancel = 0;
  pthread_t t;
  if (pthread_create(&t, NULL, save_thread, job) != 0) {
    saving = 0;
    fclose(job->in);
    fclose(job->out);
    (*env)->DeleteGlobalRef(env, job->cb);
    free(job);
    return JNI_FALSE;
  }
  pthread_detach(t);
  return JNI_TRUE;
}

FN(jboolean, CancelSaveMP4File)(JNIEnv *env, jclass c) {
  if (!saving) return JNI_FALSE;
  save_cancel = 1;
  while (saving) usleep(1000);
  return JNI_TRUE;
}
