/*
 * Stand-in for the natives that Domino's own launcher supplies to the Domino Server Controller
 * (lotus.domino.console.DominoController's native methods). Built by stubs/layout.sh into
 * <prog>/libdominonatives.so and loaded by "<prog>/server -jc" with -agentpath:, so the JVM finds
 * the Java_lotus_domino_console_DominoController_* functions in it.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
	return JNI_OK;
}

/* SetConsoleWindowTitle: the title goes to the controller's terminal (xterm title sequence);
 * without a terminal there is no window title to set. */
JNIEXPORT void JNICALL Java_lotus_domino_console_DominoController_SetConsoleWindowTitle(JNIEnv *env, jobject self, jstring title)
{
	const char *s;
	int fd;

	if (title == NULL)
		return;
	fd = open("/dev/tty", O_WRONLY | O_NOCTTY);
	if (fd < 0)
		return;
	s = (*env)->GetStringUTFChars(env, title, NULL);
	if (s != NULL)
	{
		dprintf(fd, "\033]0;%s\007", s);
		(*env)->ReleaseStringUTFChars(env, title, s);
	}
	close(fd);
}

/* ---- QoS named pipe natives (QOSNamedPipe*) ---------------------------------------------------
 * Windows named pipes in Domino; here a Linux FIFO named dc.QOSPipeName in the working directory
 * (the controller's and the server's). The server writes one <OpMsg> document a line; a read hands
 * back one line (a document) at a time. Return codes are QOSPipeWatcher's QOS_* constants; the
 * results go to the public QOSNamedPipe* fields of the DominoController. */
#include <errno.h>
#include <stdlib.h>
#include <sys/stat.h>

#define QOS_NOERROR 0
#define QOS_JAVA_ERROR 1
#define QOS_ERR_ACCESS 3
#define QOS_NULL_HANDLE 5
#define QOS_ERR_OSPIPE_READ_WOULDBLOCK 6
#define QOS_IO_ERROR 7
#define QOS_ERR_PIPE_BROKEN 8
#define QOS_PIPE_BUF 65536

static int qos_fd = -1;
static char qos_path[4096];
static char qos_buf[QOS_PIPE_BUF];
static int qos_len = 0;

static int qos_set_int(JNIEnv *env, jobject self, const char *field, jint value)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), field, "I");
	if (id == NULL)
		return -1;
	(*env)->SetIntField(env, self, id, value);
	return 0;
}

/* QOSNamedPipeDataRead = new String(bytes, "UTF-8") */
static int qos_set_data(JNIEnv *env, jobject self, const char *data, int len)
{
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jmethodID ctor;
	jbyteArray bytes;
	jobject str;
	jfieldID id;

	if (sc == NULL)
		return -1;
	ctor = (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V");
	bytes = (*env)->NewByteArray(env, len);
	if (ctor == NULL || bytes == NULL)
		return -1;
	(*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) data);
	str = (*env)->NewObject(env, sc, ctor, bytes, (*env)->NewStringUTF(env, "UTF-8"));
	id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "QOSNamedPipeDataRead", "Ljava/lang/String;");
	if (str == NULL || id == NULL)
		return -1;
	(*env)->SetObjectField(env, self, id, str);
	return 0;
}

/* reads what the FIFO holds into qos_buf: >0 bytes read, 0 no writer, -1 writer but no data, -2 error */
static int qos_fill(void)
{
	int n;

	if (qos_len == QOS_PIPE_BUF)
		return 1;
	n = read(qos_fd, qos_buf + qos_len, QOS_PIPE_BUF - qos_len);
	if (n > 0)
		qos_len += n;
	else if (n < 0)
		return (errno == EAGAIN || errno == EINTR) ? -1 : -2;
	return n;
}

JNIEXPORT jint JNICALL Java_lotus_domino_console_DominoController_QOSNamedPipeCreate(JNIEnv *env, jobject self, jint open_, jstring name, jint secDesc)
{
	const char *s;
	struct stat st;

	if (name == NULL)
		return QOS_NULL_HANDLE;
	if (qos_fd >= 0)
		close(qos_fd);
	qos_fd = -1;
	qos_len = 0;
	s = (*env)->GetStringUTFChars(env, name, NULL);
	if (s == NULL)
		return QOS_JAVA_ERROR;
	snprintf(qos_path, sizeof(qos_path), "%s", s);
	(*env)->ReleaseStringUTFChars(env, name, s);

	if (mkfifo(qos_path, 0600) != 0 && (errno != EEXIST || stat(qos_path, &st) != 0 || !S_ISFIFO(st.st_mode)))
		return QOS_ERR_ACCESS;
	qos_fd = open(qos_path, O_RDONLY | O_NONBLOCK);
	if (qos_fd < 0)
		return QOS_ERR_ACCESS;
	if (qos_set_int(env, self, "QOSNamedPipeHandle", qos_fd) || qos_set_int(env, self, "QOSNamedPipeOpen", 1))
		return QOS_JAVA_ERROR;
	return QOS_NOERROR;
}

/* connected once a server has the FIFO open for writing (or left data in it) */
JNIEXPORT jint JNICALL Java_lotus_domino_console_DominoController_QOSNamedPipeConnect(JNIEnv *env, jobject self, jint handle, jstring name, jint connected)
{
	int n;

	if (qos_fd < 0 || handle != qos_fd)
		return QOS_NULL_HANDLE;
	n = qos_len > 0 ? 1 : qos_fill();
	if (n == 0)
		return QOS_ERR_OSPIPE_READ_WOULDBLOCK;
	if (n == -2)
		return QOS_IO_ERROR;
	if (qos_set_int(env, self, "QOSNamedPipeConnected", 1))
		return QOS_JAVA_ERROR;
	return QOS_NOERROR;
}

/* one line (without its newline) a call; a line longer than the buffer comes in parts with
 * QOSNamedPipeMoreData=1. Nothing there: BytesRead 0; the writer gone: BytesRead -1, PIPE_BROKEN. */
JNIEXPORT jint JNICALL Java_lotus_domino_console_DominoController_QOSNamedPipeRead(JNIEnv *env, jobject self, jint handle)
{
	char *nl;
	int n, take, skip, more = 0, rc = QOS_NOERROR;

	if (qos_fd < 0 || handle != qos_fd)
		return QOS_NULL_HANDLE;
	n = 1;
	/* empty lines are skipped */
	while (qos_len > 0 && (qos_buf[0] == '\n' || qos_buf[0] == '\r'))
		memmove(qos_buf, qos_buf + 1, --qos_len);
	while ((nl = memchr(qos_buf, '\n', qos_len)) == NULL && qos_len < QOS_PIPE_BUF && n > 0)
	{
		n = qos_fill();
		while (qos_len > 0 && (qos_buf[0] == '\n' || qos_buf[0] == '\r'))
			memmove(qos_buf, qos_buf + 1, --qos_len);
	}
	if (nl != NULL)
	{
		take = nl - qos_buf;
		skip = take + 1;
	}
	else if (qos_len == QOS_PIPE_BUF || (n == 0 && qos_len > 0))
	{
		take = skip = qos_len;
		more = qos_len == QOS_PIPE_BUF;
	}
	else
	{
		take = skip = 0;
		rc = n == 0 ? QOS_ERR_PIPE_BROKEN : n == -1 ? QOS_ERR_OSPIPE_READ_WOULDBLOCK : QOS_IO_ERROR;
	}
	if (take > 0 && qos_buf[take - 1] == '\r')
		take--;
	if (skip > 0 && qos_set_data(env, self, qos_buf, take))
		return QOS_JAVA_ERROR;
	memmove(qos_buf, qos_buf + skip, qos_len - skip);
	qos_len -= skip;
	if (qos_set_int(env, self, "QOSNamedPipeBytesRead", skip > 0 ? take : (rc == QOS_ERR_OSPIPE_READ_WOULDBLOCK ? 0 : -1))
			|| qos_set_int(env, self, "QOSNamedPipeMoreData", more))
		return QOS_JAVA_ERROR;
	return rc;
}

JNIEXPORT jint JNICALL Java_lotus_domino_console_DominoController_QOSNamedPipeDisconnect(JNIEnv *env, jobject self, jint handle)
{
	if (qos_fd < 0 || handle != qos_fd)
		return QOS_NULL_HANDLE;
	qos_len = 0;
	if (qos_set_int(env, self, "QOSNamedPipeConnected", 0))
		return QOS_JAVA_ERROR;
	return QOS_NOERROR;
}

JNIEXPORT jint JNICALL Java_lotus_domino_console_DominoController_QOSNamedPipeClose(JNIEnv *env, jobject self, jint handle)
{
	if (qos_fd < 0 || handle != qos_fd)
		return QOS_NULL_HANDLE;
	close(qos_fd);
	qos_fd = -1;
	qos_len = 0;
	unlink(qos_path);
	if (qos_set_int(env, self, "QOSNamedPipeOpen", 0))
		return QOS_JAVA_ERROR;
	return QOS_NOERROR;
}
/* ---- end of the QoS named pipe natives ---------------------------------------------------------- */
