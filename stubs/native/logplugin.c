/* Stand-in for the plugins' maker's native log library "logplugin" (its source is not here).
 * EnablePrintLog(path, 1) opens the file for appending and EnablePrintLog(any, 0) closes it;
 * PrintLog appends one line while a file is open; LogTextEnc returns the text's UTF-8 bytes as
 * lower-case hex, a plain reversible encoding. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

static FILE *log_file;
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL Java_com_dralenex_vsprintlogplugin_LogPluginJNI_EnablePrintLog(
    JNIEnv *env, jclass cls, jstring path, jint enable) {
  jint ret = 0;
  pthread_mutex_lock(&log_lock);
  if (log_file) {
    fclose(log_file);
    log_file = NULL;
  }
  if (enable) {
    if (path == NULL) {
      ret = -1;
    } else {
      const char *p = (*env)->GetStringUTFChars(env, path, NULL);
      log_file = fopen(p, "a");
      (*env)->ReleaseStringUTFChars(env, path, p);
      ret = log_file ? 0 : -1;
    }
  }
  pthread_mutex_unlock(&log_lock);
  return ret;
}

JNIEXPORT jint JNICALL Java_com_dralenex_vsprintlogplugin_LogPluginJNI_PrintLog(
    JNIEnv *env, jclass cls, jstring text, jint grade) {
  jint ret = -1;
  pthread_mutex_lock(&log_lock);
  if (log_file && text) {
    const char *t = (*env)->GetStringUTFChars(env, text, NULL);
    fprintf(log_file, "[%d] %s\n", (int) grade, t);
    fflush(log_file);
    (*env)->ReleaseStringUTFChars(env, text, t);
    ret = 0;
  }
  pthread_mutex_unlock(&log_lock);
  return ret;
}

JNIEXPORT jstring JNICALL Java_com_dralenex_vsprintlogplugin_LogPluginJNI_LogTextEnc(
    JNIEnv *env, jclass cls, jstring text) {
  if (text == NULL) {
    return NULL;
  }
  const char *t = (*env)->GetStringUTFChars(env, text, NULL);
  size_t n = strlen(t);
  char *out = malloc(2 * n + 1);
  for (size_t i = 0; i < n; i++) {
    sprintf(out + 2 * i, "%02x", (unsigned char) t[i]);
  }
  out[2 * n] = 0;
  (*env)->ReleaseStringUTFChars(env, text, t);
  jstring result = (*env)->NewStringUTF(env, out);
  free(out);
  return result;
}
