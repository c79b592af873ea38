/*
 * Native side of com.velrinor.videoencoding.PhotoADayNDKBridge: reads and rotates JPEGs with
 * libturbojpeg and builds the time-lapse video (MPEG-4 part 2, yuv420p) with FFmpeg, appending
 * new photos to the frames of the previous video. One encoding at a time: the state is static.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <turbojpeg.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/imgutils.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_velrinor_videoencoding_PhotoADayNDKBridge_##name
#define JPEG_QUALITY 95
#define VIDEO_QSCALE 3

/* Output video */
static AVFormatContext *out_ctx;
static AVCodecContext *enc_ctx;
static AVStream *out_stream;
static AVFrame *enc_frame;
static AVPacket *enc_pkt;
static struct SwsContext *sws_ctx;
static int64_t next_pts;

/* Previous video being copied */
static AVFormatContext *in_ctx;
static AVCodecContext *dec_ctx;
static AVFrame *dec_frame;
static AVPacket *dec_pkt;
static int in_stream, in_eof, frames_copied;

/* ---- JPEG helpers ---- */

static unsigned char *read_file(const char *path, unsigned long *size)
{
	FILE *f = fopen(path, "rb");
	unsigned char *buf = NULL;
	long len;
	if (!f) return NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (len = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0) {
		buf = malloc(len);
		if (buf && fread(buf, 1, len, f) != (size_t)len) {
			free(buf);
			buf = NULL;
		}
		*size = len;
	}
	fclose(f);
	return buf;
}

/* Decodes a JPEG to packed RGB. If min_w/min_h are set, decodes at the smallest libjpeg scale
 * that still covers that size. Returns a malloc'd buffer, or NULL. */
static unsigned char *decode_jpeg(const char *path, int min_w, int min_h, int *w, int *h, int *subsamp)
{
	unsigned long size;
	unsigned char *jpeg = read_file(path, &size), *rgb = NULL;
	tjhandle tj = tjInitDecompress();
	int cs, n, i;
	if (jpeg && tj && tjDecompressHeader3(tj, jpeg, size, w, h, subsamp, &cs) == 0) {
		tjscalingfactor *sf = tjGetScalingFactors(&n), best = {1, 1};
		for (i = 0; sf && min_w > 0 && min_h > 0 && i < n; i++) {
			int sw = TJSCALED(*w, sf[i]), sh = TJSCALED(*h, sf[i]);
			if (sw >= min_w && sh >= min_h && sw < TJSCALED(*w, best))
				best = sf[i];
		}
		*w = TJSCALED(*w, best);
		*h = TJSCALED(*h, best);
		rgb = malloc((size_t)*w * *h * 3);
		/* Warnings (e.g. a truncated file) still leave a usable image */
		if (rgb && tjDecompress2(tj, jpeg, size, rgb, *w, 0, *h, TJPF_RGB, 0) != 0
				&& tjGetErrorCode(tj) != TJERR_WARNING) {
			free(rgb);
			rgb = NULL;
		}
	}
	if (tj) tjDestroy(tj);
	free(jpeg);
	return rgb;
}

static int jpeg_size(JNIEnv *env, jstring jpath, int want_width)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	unsigned long size;
	unsigned char *jpeg;
	tjhandle tj;
	int w, h, ss, cs, ret = -1;
	if (!path) return -1;
	jpeg = read_file(path, &size);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (!jpeg) return -1;
	if ((tj = tjInitDecompress())) {
		if (tjDecompressHeader3(tj, jpeg, size, &w, &h, &ss, &cs) == 0)
			ret = want_width ? w : h;
		tjDestroy(tj);
	}
	free(jpeg);
	return ret;
}

JNI(jint, getJPEGWidth)(JNIEnv *env, jobject obj, jstring file)
{
	return jpeg_size(env, file, 1);
}

JNI(jint, getJPEGHeight)(JNIEnv *env, jobject obj, jstring file)
{
	return jpeg_size(env, file, 0);
}

/* Turns src clockwise by angle (a multiple of 90) and writes it to dst. 0 on success. */
static int rotate_jpeg(const char *src, const char *dst, int angle)
{
	int w, h, ss, dw, dh, x, y, ret = -1;
	unsigned char *in, *out, *jpeg = NULL;
	unsigned long jpeg_size = 0;
	tjhandle tj;
	FILE *f;

	angle = ((angle % 360) + 360) % 360;
	if (angle % 90 != 0 || !(in = decode_jpeg(src, 0, 0, &w, &h, &ss)))
		return -1;
	dw = angle % 180 ? h : w;
	dh = angle % 180 ? w : h;
	if (!(out = malloc((size_t)w * h * 3))) {
		free(in);
		return -1;
	}
	for (y = 0; y < dh; y++) {
		for (x = 0; x < dw; x++) {
			int sx = x, sy = y;
			if (angle == 90) { sx = y; sy = h - 1 - x; }
			else if (angle == 180) { sx = w - 1 - x; sy = h - 1 - y; }
			else if (angle == 270) { sx = w - 1 - y; sy = x; }
			memcpy(out + ((size_t)y * dw + x) * 3, in + ((size_t)sy * w + sx) * 3, 3);
		}
	}
	free(in);
	/* Chroma subsampling turns with the image */
	if (angle % 180 && ss == TJSAMP_422) ss = TJSAMP_440;
	else if (angle % 180 && ss == TJSAMP_440) ss = TJSAMP_422;
	if (ss < 0 || ss >= TJ_NUMSAMP) ss = TJSAMP_420;
	if ((tj = tjInitCompress())) {
		if (tjCompress2(tj, out, dw, 0, dh, TJPF_RGB, &jpeg, &jpeg_size, ss, JPEG_QUALITY, 0) == 0
				&& (f = fopen(dst, "wb"))) {
			ret = fwrite(jpeg, 1, jpeg_size, f) == jpeg_size ? 0 : -1;
			if (fclose(f) != 0) ret = -1;
		}
		tjDestroy(tj);
	}
	tjFree(jpeg);
	free(out);
	return ret;
}

JNI(jint, rotateJPEG)(JNIEnv *env, jobject obj, jstring jsrc, jstring jdst, jint angle)
{
	const char *src = (*env)->GetStringUTFChars(env, jsrc, NULL);
	const char *dst = (*env)->GetStringUTFChars(env, jdst, NULL);
	int ret = src && dst ? rotate_jpeg(src, dst, angle) : -1;
	if (src) (*env)->ReleaseStringUTFChars(env, jsrc, src);
	if (dst) (*env)->ReleaseStringUTFChars(env, jdst, dst);
	return ret;
}

/* ---- Encoding ---- */

/* Sends frame (NULL to flush) to the encoder and writes out the packets it gives back */
static int encode_frame(AVFrame *frame)
{
	int ret = avcodec_send_frame(enc_ctx, frame);
	while (ret >= 0) {
		ret = avcodec_receive_packet(enc_ctx, enc_pkt);
		if (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF)
			return 0;
		if (ret < 0)
			break;
		if (enc_pkt->duration <= 0)
			enc_pkt->duration = 1;
		av_packet_rescale_ts(enc_pkt, enc_ctx->time_base, out_stream->time_base);
		enc_pkt->stream_index = out_stream->index;
		ret = av_interleaved_write_frame(out_ctx, enc_pkt);
	}
	return ret;
}

/* Scales the picture to the video size and adds it as `repeats` frames. Returns the number
 * of frames in the video so far, negative on failure. */
static int add_picture(const uint8_t *const data[], const int linesize[], enum AVPixelFormat fmt,
		int w, int h, int repeats)
{
	int i;
	if (!enc_ctx)
		return -1;
	sws_ctx = sws_getCachedContext(sws_ctx, w, h, fmt, enc_ctx->width, enc_ctx->height,
			enc_ctx->pix_fmt, SWS_BICUBIC, NULL, NULL, NULL);
	if (!sws_ctx || av_frame_make_writable(enc_frame) < 0)
		return -1;
	sws_scale(sws_ctx, data, linesize, 0, h, enc_frame->data, enc_frame->linesize);
	for (i = 0; i < repeats; i++) {
		enc_frame->pts = next_pts++;
		if (encode_frame(enc_frame) < 0)
			return -1;
	}
	return (int)next_pts;
}

static void close_previous_video(void)
{
	avcodec_free_context(&dec_ctx);
	avformat_close_input(&in_ctx);
	av_frame_free(&dec_frame);
	av_packet_free(&dec_pkt);
}

static void close_encoding(void)
{
	if (out_ctx && !(out_ctx->oformat->flags & AVFMT_NOFILE))
		avio_closep(&out_ctx->pb);
	avformat_free_context(out_ctx);
	out_ctx = NULL;
	out_stream = NULL;
	avcodec_free_context(&enc_ctx);
	av_frame_free(&enc_frame);
	av_packet_free(&enc_pkt);
	sws_freeContext(sws_ctx);
	sws_ctx = NULL;
}

static void stop_encoding(void)
{
	close_previous_video();
	if (out_ctx && enc_ctx) {
		encode_frame(NULL);
		av_write_trailer(out_ctx);
	}
	close_encoding();
}

static int start_encoding(const char *format, const char *filename, int width, int height, int fps)
{
	const AVCodec *codec = avcodec_find_encoder_by_name("mpeg4");

	/* yuv420p needs an even size */
	width &= ~1;
	height &= ~1;
	if (!codec || width <= 0 || height <= 0 || fps <= 0)
		return -1;
	if (avformat_alloc_output_context2(&out_ctx, NULL, format, filename) < 0
			&& avformat_alloc_output_context2(&out_ctx, NULL, NULL, filename) < 0)
		return -1;
	if (!(out_stream = avformat_new_stream(out_ctx, NULL)) || !(enc_ctx = avcodec_alloc_context3(codec))
			|| !(enc_frame = av_frame_alloc()) || !(enc_pkt = av_packet_alloc()))
		return -1;
	enc_ctx->width = width;
	enc_ctx->height = height;
	enc_ctx->pix_fmt = AV_PIX_FMT_YUV420P;
	enc_ctx->time_base = (AVRational){1, fps};
	enc_ctx->framerate = (AVRational){fps, 1};
	enc_ctx->gop_size = fps;
	enc_ctx->max_b_frames = 0;
	enc_ctx->flags |= AV_CODEC_FLAG_QSCALE;
	enc_ctx->global_quality = FF_QP2LAMBDA * VIDEO_QSCALE;
	if (out_ctx->oformat->flags & AVFMT_GLOBALHEADER)
		enc_ctx->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	if (avcodec_open2(enc_ctx, codec, NULL) < 0
			|| avcodec_parameters_from_context(out_stream->codecpar, enc_ctx) < 0)
		return -1;
	out_stream->time_base = enc_ctx->time_base;
	out_stream->avg_frame_rate = enc_ctx->framerate;

	enc_frame->format = enc_ctx->pix_fmt;
	enc_frame->width = width;
	enc_frame->height = height;
	enc_frame->quality = enc_ctx->global_quality;
	if (av_frame_get_buffer(enc_frame, 0) < 0)
		return -1;
	if (!(out_ctx->oformat->flags & AVFMT_NOFILE) && avio_open(&out_ctx->pb, filename, AVIO_FLAG_WRITE) < 0)
		return -1;
	if (avformat_write_header(out_ctx, NULL) < 0)
		return -1;
	next_pts = 0;
	return 0;
}

JNI(void, initFFMPEG)(JNIEnv *env, jobject obj)
{
	av_log_set_level(AV_LOG_ERROR);
}

JNI(jint, startEncoding)(JNIEnv *env, jobject obj, jstring jformat, jstring jfile, jint width, jint height, jint fps)
{
	const char *format = jformat ? (*env)->GetStringUTFChars(env, jformat, NULL) : NULL;
	const char *file = jfile ? (*env)->GetStringUTFChars(env, jfile, NULL) : NULL;
	int ret = -1;

	stop_encoding();
	if (file)
		ret = start_encoding(format, file, width, height, fps);
	if (ret < 0) {
		/* Nothing usable was written: drop the half-made context and any file it opened */
		int opened = out_ctx && out_ctx->pb;
		close_encoding();
		if (opened) remove(file);
	}
	if (format) (*env)->ReleaseStringUTFChars(env, jformat, format);
	if (file) (*env)->ReleaseStringUTFChars(env, jfile, file);
	return ret;
}

JNI(jint, encodeJPGtoMPEG)(JNIEnv *env, jobject obj, jstring jfile, jint repeats)
{
	const char *file = (*env)->GetStringUTFChars(env, jfile, NULL);
	unsigned char *rgb;
	int w, h, ss, ret = -1;

	if (!file) return -1;
	if (enc_ctx && (rgb = decode_jpeg(file, enc_ctx->width, enc_ctx->height, &w, &h, &ss))) {
		const uint8_t *data[4] = {rgb};
		int linesize[4] = {w * 3};
		ret = add_picture(data, linesize, AV_PIX_FMT_RGB24, w, h, repeats);
		free(rgb);
	}
	(*env)->ReleaseStringUTFChars(env, jfile, file);
	return ret;
}

JNI(void, stopEncoding)(JNIEnv *env, jobject obj)
{
	stop_encoding();
}

/* ---- Copying the previous video ---- */

static int open_previous_video(const char *filename)
{
	const AVCodec *codec = NULL;

	if (avformat_open_input(&in_ctx, filename, NULL, NULL) < 0 || avformat_find_stream_info(in_ctx, NULL) < 0)
		return -1;
	if ((in_stream = av_find_best_stream(in_ctx, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0)) < 0)
		return -1;
	if (!(dec_ctx = avcodec_alloc_context3(codec)) || !(dec_frame = av_frame_alloc()) || !(dec_pkt = av_packet_alloc()))
		return -1;
	if (avcodec_parameters_to_context(dec_ctx, in_ctx->streams[in_stream]->codecpar) < 0
			|| avcodec_open2(dec_ctx, codec, NULL) < 0)
		return -1;
	in_eof = 0;
	frames_copied = 0;
	return 0;
}

/* Decodes the next frame of the previous video into dec_frame. 0 if there is one, -1 at the end. */
static int decode_next_frame(void)
{
	for (;;) {
		int ret = avcodec_receive_frame(dec_ctx, dec_frame);
		if (ret >= 0)
			return 0;
		if (ret != AVERROR(EAGAIN) || in_eof)
			return -1;
		if (av_read_frame(in_ctx, dec_pkt) < 0) {
			in_eof = 1;
			avcodec_send_packet(dec_ctx, NULL);
			continue;
		}
		/* A damaged packet is skipped, not fatal */
		if (dec_pkt->stream_index == in_stream)
			avcodec_send_packet(dec_ctx, dec_pkt);
		av_packet_unref(dec_pkt);
	}
}

JNI(jint, startCopyingPreviousVideo)(JNIEnv *env, jobject obj, jstring jfile)
{
	const char *file = (*env)->GetStringUTFChars(env, jfile, NULL);
	int ret = -1;

	close_previous_video();
	if (file && enc_ctx)
		ret = open_previous_video(file);
	if (ret < 0)
		close_previous_video();
	if (file) (*env)->ReleaseStringUTFChars(env, jfile, file);
	return ret;
}

JNI(jint, copyPreviousVideo)(JNIEnv *env, jobject obj)
{
	if (!dec_ctx || !enc_ctx || decode_next_frame() < 0)
		return -1;
	if (add_picture((const uint8_t *const *)dec_frame->data, dec_frame->linesize, dec_frame->format,
			dec_frame->width, dec_frame->height, 1) < 0)
		return -1;
	av_frame_unref(dec_frame);
	return frames_copied++;
}

JNI(jint, finishCopyingPreviousVideo)(JNIEnv *env, jobject obj)
{
	int copied = dec_ctx ? frames_copied : -1;
	close_previous_video();
	return copied;
}
