/*
 * Stand-in for the native library esri_jni_mrsid, which wraps a proprietary MrSID decoder that
 * can't be had. It holds only the natives that MrSIDImageReader calls, and reads in place of a
 * .sid image a binary PGM (P5, one band) or PPM (P6, three bands) with 8-bit samples. A file it
 * can't read leaves the width and height 0.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static int srcWidth = 0;
static int srcHeight = 0;
static int srcNumBands = 0;

/* Skips white space and # comments, then reads one decimal number; returns -1 if there is none. */
static int readNumber(FILE *f)
{
    int c = fgetc(f);
    int value = 0;
    while (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '#') {
        if (c == '#') {
            while (c != '\n' && c != EOF) {
                c = fgetc(f);
            }
        }
        c = fgetc(f);
    }
    if (c < '0' || c > '9') {
        return -1;
    }
    while (c >= '0' && c <= '9') {
        value = value * 10 + (c - '0');
        c = fgetc(f);
    }
    /* c is the single white space character that ends the header's last number */
    return value;
}

/* Opens the file and reads its header into the source fields; returns the file at its pixels, or NULL. */
static FILE *openImage(JNIEnv *env, jstring s_filename)
{
    const char *path = (*env)->GetStringUTFChars(env, s_filename, NULL);
    FILE *f = fopen(path, "rb");
    int width, height, maxval;
    (*env)->ReleaseStringUTFChars(env, s_filename, path);
    srcWidth = srcHeight = srcNumBands = 0;
    if (f == NULL) {
        return NULL;
    }
    if (fgetc(f) == 'P') {
        int kind = fgetc(f);
        width = readNumber(f);
        height = readNumber(f);
        maxval = readNumber(f);
        if ((kind == '5' || kind == '6') && width > 0 && height > 0 && maxval > 0 && maxval < 256) {
            srcWidth = width;
            srcHeight = height;
            srcNumBands = kind == '5' ? 1 : 3;
            return f;
        }
    }
    fclose(f);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_esri_mo2_ext_img_MrSIDImageReader_readHeader(JNIEnv *env, jobject obj, jstring s_filename)
{
    FILE *f = openImage(env, s_filename);
    if (f != NULL) {
        fclose(f);
    }
}

JNIEXPORT void JNICALL Java_com_esri_mo2_ext_img_MrSIDImageReader_readImageBody(JNIEnv *env, jobject obj, jstring s_filename, jbyteArray data)
{
    FILE *f = openImage(env, s_filename);
    jsize size = srcWidth * srcHeight * srcNumBands;
    jbyte *pixels;
    if (f == NULL) {
        return;
    }
    /* the pixels come row by row, the bands of each pixel interleaved, as the array takes them */
    pixels = (jbyte *) malloc(size);
    if (pixels != NULL && (*env)->GetArrayLength(env, data) >= size && fread(pixels, 1, size, f) == (size_t) size) {
        (*env)->SetByteArrayRegion(env, data, 0, size, pixels);
    }
    free(pixels);
    fclose(f);
}

JNIEXPORT jint JNICALL Java_com_esri_mo2_ext_img_MrSIDImageReader_getSrcWidth(JNIEnv *env, jobject obj)
{
    return srcWidth;
}

JNIEXPORT jint JNICALL Java_com_esri_mo2_ext_img_MrSIDImageReader_getSrcHeight(JNIEnv *env, jobject obj)
{
    return srcHeight;
}

JNIEXPORT jint JNICALL Java_com_esri_mo2_ext_img_MrSIDImageReader_getSrcNumBands(JNIEnv *env, jobject obj)
{
    return srcNumBands;
}
