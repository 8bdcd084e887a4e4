/*
 * Stand-in for the vendor's native face engine (libTHIDLiveDetect), which can't be had here.
 * It is not a face-liveness engine: it computes plain answers from the frames it is given.
 * A face is the bounding box of the bright pixels (R+G+B >= 240) on a dark background; a face
 * whose mean R, G and B differ by less than 16 is grey (a photo, not live). It refuses every
 * licence; only a test's own call of stubSetLicense lets one pass.
 * Built by the pom with gcc into target/native and loaded by JNA.
 */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct { float x, y; } THIDPoint;
typedef struct { float x, y, width, height; } THIDFaceRect;
typedef struct
{
	THIDPoint left_eye, right_eye, nose_tip, left_mouth, right_mouth, top_mouth, bottom_mouth;
} THIDFacePoint;
typedef struct
{
	int faceType, faceNum;
	THIDFaceRect faceRect;
	THIDFacePoint facePoint;
} THIDFaceInspector;
typedef struct
{
	THIDFaceInspector faceInspector;
	int liveStatus;
	float liveScore;
	unsigned char *data;
	int width, height;
} THIDFaceLiveResult;

typedef struct
{
	THIDFaceRect rect;
	float mean[3];
} Face;

static int licenseExpire = 0;
static int minEyeDist = 80;
static int maxEyeDist = 180;
static int flashColor = 0;
static int validCount = 0;
static int lastAction = -1;
static int hasFirstBox = 0;
static THIDFaceRect firstBox;
static unsigned char *frameCopy = NULL;

/* Test hook: expire > 0 makes every licence pass with that expiry, 0 refuses again. */
int stubSetLicense(int expire)
{
	licenseExpire = expire;
	return 0;
}

static int hasFile(const char *path)
{
	DIR *dir;
	struct dirent *entry;
	struct stat st;
	char file[4096];
	int found = 0;

	if (path == NULL || (dir = opendir(path)) == NULL)
		return 0;
	while (!found && (entry = readdir(dir)) != NULL)
	{
		snprintf(file, sizeof(file), "%s/%s", path, entry->d_name);
		found = stat(file, &st) == 0 && S_ISREG(st.st_mode);
	}
	closedir(dir);
	return found;
}

int liveInit(const char *modelPath, const char *cfgPath, const char *licKey)
{
	(void)cfgPath;
	(void)licKey;
	if (!hasFile(modelPath))
		return 3;
	if (licenseExpire <= 0)
		return 2;
	return 0;
}

int checkLicExpire(const char *licKey, int *expire)
{
	(void)licKey;
	if (licenseExpire <= 0)
		return 2;
	*expire = licenseExpire;
	return 0;
}

int setLiveConfig(const char *key, const char *value)
{
	if (key != NULL && value != NULL)
	{
		if (strcmp(key, "min_eye_dist") == 0)
			minEyeDist = atoi(value);
		else if (strcmp(key, "max_eye_dist") == 0)
			maxEyeDist = atoi(value);
	}
	return 0;
}

int getRandomKey(char *buf, int len)
{
	static const char chars[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	FILE *urandom = fopen("/dev/urandom", "rb");

	for (int i = 0; i < len; i++)
		buf[i] = chars[(urandom != NULL ? fgetc(urandom) : rand()) % (sizeof(chars) - 1)];
	if (urandom != NULL)
		fclose(urandom);
	return 0;
}

int liveReset(void)
{
	flashColor = 0;
	validCount = 0;
	lastAction = -1;
	hasFirstBox = 0;
	return 0;
}

int setDataPoolZero(void)
{
	return liveReset();
}

int setFlashColor(int color)
{
	flashColor = color;
	return 0;
}

int liveDestroy(void)
{
	free(frameCopy);
	frameCopy = NULL;
	return liveReset();
}

/* Finds the face and fills the inspector; returns 1 when the face is valid. */
static int findFace(const unsigned char *rgb, int w, int h, THIDFaceInspector *inspector, Face *face)
{
	int left = w, top = h, right = -1, bottom = -1;
	double sum[3] = { 0, 0, 0 };
	long count = 0;

	memset(inspector, 0, sizeof(*inspector));
	memset(face, 0, sizeof(*face));
	for (int y = 0; y < h; y++)
	{
		for (int x = 0; x < w; x++)
		{
			const unsigned char *p = rgb + ((long)y * w + x) * 3;
			if (p[0] + p[1] + p[2] < 240)
				continue;
			if (x < left) left = x;
			if (x > right) right = x;
			if (y < top) top = y;
			if (y > bottom) bottom = y;
			sum[0] += p[0];
			sum[1] += p[1];
			sum[2] += p[2];
			count++;
		}
	}
	if (count == 0)
		return 0;

	float bx = left, by = top, bw = right - left + 1, bh = bottom - top + 1;
	THIDFacePoint *pt = &inspector->facePoint;
	float eyeDist = 0.4f * bw;

	for (int c = 0; c < 3; c++)
		face->mean[c] = (float)(sum[c] / count);
	face->rect = (THIDFaceRect){ bx, by, bw, bh };
	inspector->faceNum = 1;
	inspector->faceRect = face->rect;
	pt->left_eye = (THIDPoint){ bx + 0.3f * bw, by + 0.4f * bh };
	pt->right_eye = (THIDPoint){ bx + 0.7f * bw, by + 0.4f * bh };
	pt->nose_tip = (THIDPoint){ bx + 0.5f * bw, by + 0.6f * bh };
	pt->left_mouth = (THIDPoint){ bx + 0.35f * bw, by + 0.8f * bh };
	pt->right_mouth = (THIDPoint){ bx + 0.65f * bw, by + 0.8f * bh };
	pt->top_mouth = (THIDPoint){ bx + 0.5f * bw, by + 0.75f * bh };
	pt->bottom_mouth = (THIDPoint){ bx + 0.5f * bw, by + 0.85f * bh };
	if (eyeDist < minEyeDist)
		inspector->faceType = 4;
	else if (eyeDist > maxEyeDist)
		inspector->faceType = 3;
	else
		inspector->faceType = 1;
	return inspector->faceType == 1;
}

/* Difference of the largest and smallest colour mean; below 16 the face is grey. */
static float colourSpread(const Face *face)
{
	float max = face->mean[0], min = face->mean[0];

	for (int c = 1; c < 3; c++)
	{
		if (face->mean[c] > max) max = face->mean[c];
		if (face->mean[c] < min) min = face->mean[c];
	}
	return max - min;
}

static int liveOrNot(const Face *face)
{
	return colourSpread(face) >= 16 ? 1 : 2;
}

/* White shows on any face; red, green or blue when that mean is above both others by 32. */
static int showsFlash(const Face *face)
{
	int c = flashColor - 2;

	if (flashColor == 1)
		return 1;
	if (c < 0 || c > 2)
		return 0;
	return face->mean[c] - face->mean[(c + 1) % 3] > 32 && face->mean[c] - face->mean[(c + 2) % 3] > 32;
}

int liveDetectSingle(const unsigned char *rgb, int w, int h, THIDFaceLiveResult *result)
{
	Face face;

	memset(result, 0, sizeof(*result));
	if (rgb == NULL || w <= 0 || h <= 0)
		return -1;
	validCount = findFace(rgb, w, h, &result->faceInspector, &face) ? validCount + 1 : 0;
	result->liveScore = colourSpread(&face) / 255.0f;
	result->liveStatus = validCount >= 3 ? liveOrNot(&face) : 0;
	return 0;
}

/* Against the action's first box: 6 when the move or change is the action's own, 4 when it is the other one. */
static int actionMove(int action, const THIDFaceRect *box)
{
	float dx = (box->x + box->width / 2) - (firstBox.x + firstBox.width / 2);
	float dy = (box->y + box->height / 2) - (firstBox.y + firstBox.height / 2);
	float limit = 0.1f * firstBox.width;
	float grow = box->height / firstBox.height;
	int own, other;

	if (action == 2 || action == 3)
	{
		int vertical = dy > limit || dy < -limit;
		int sideways = dx > limit || dx < -limit;
		own = action == 2 ? vertical : sideways;
		other = action == 2 ? sideways : vertical;
	}
	else
	{
		own = action == 4 ? grow < 0.9f : grow > 1.1f;
		other = action == 4 ? grow > 1.1f : grow < 0.9f;
	}
	return own ? 6 : other ? 4 : 0;
}

int liveDetectFrame(const unsigned char *rgb, int w, int h, int action, THIDFaceLiveResult *result)
{
	Face face;
	int valid;

	memset(result, 0, sizeof(*result));
	if (rgb == NULL || w <= 0 || h <= 0)
		return -1;
	if (action != lastAction)
	{
		lastAction = action;
		validCount = 0;
		hasFirstBox = 0;
	}
	valid = findFace(rgb, w, h, &result->faceInspector, &face);
	result->liveScore = colourSpread(&face) / 255.0f;
	if (!valid)
	{
		validCount = 0;
		hasFirstBox = 0;
		result->liveStatus = 0;
		return 0;
	}
	validCount++;

	switch (action)
	{
	case 1:
		if (flashColor != 0)
			result->liveStatus = showsFlash(&face) ? 6 : 0;
		else
			result->liveStatus = validCount >= 3 ? 6 : 0;
		break;
	case 2:
	case 3:
	case 4:
	case 5:
		if (!hasFirstBox)
		{
			firstBox = face.rect;
			hasFirstBox = 1;
		}
		result->liveStatus = actionMove(action, &face.rect);
		break;
	case 6:
		result->liveStatus = 6;
		break;
	case 7:
		free(frameCopy);
		frameCopy = malloc((size_t)w * h * 3);
		memcpy(frameCopy, rgb, (size_t)w * h * 3);
		result->data = frameCopy;
		result->width = w;
		result->height = h;
		result->liveStatus = liveOrNot(&face);
		break;
	default:
		result->liveStatus = 0;
		break;
	}
	return 0;
}
