/* Stand-in for the native glue jdglue (libjdglue64.so): the JNI natives of JDInvoker, which host the Mono runtime
   inside the JVM, and the internal calls by which the .NET glue (djbridge) calls back into Java. */
#include <jni.h>
#include <dlfcn.h>
#include <string.h>
#include <mono/jit/jit.h>
#include <mono/metadata/assembly.h>
#include <mono/metadata/loader.h>
#include <mono/metadata/mono-config.h>

extern void *mono_threads_attach_coop(MonoDomain *domain, void **dummy);
extern void mono_threads_detach_coop(void *cookie, void **dummy);

static JavaVM *jvm;
static jclass invokerClass, registeredClass, stringClass;
static MonoDomain *domain;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	jvm = vm;
	return JNI_VERSION_1_6;
}

static MonoString *toMono(JNIEnv *env, jstring s) {
	if (!s)
		return NULL;
	const jchar *chars = (*env)->GetStringChars(env, s, NULL);
	MonoString *m = mono_string_new_utf16(domain, chars, (*env)->GetStringLength(env, s));
	(*env)->ReleaseStringChars(env, s, chars);
	return m;
}

static jstring toJava(JNIEnv *env, MonoString *s) {
	return s ? (*env)->NewString(env, mono_string_chars(s), mono_string_length(s)) : NULL;
}

/* For a call from .NET into Java, in a local frame of its own: a .NET thread the JVM does not know yet is
   attached as a daemon, so that it keeps no JVM from exiting. */
static JNIEnv *javaEnv(void) {
	JNIEnv *env;
	if ((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
	(*env)->PushLocalFrame(env, 16);
	return env;
}

/* A Java exception is written to the JVM's standard error and cleared instead of being left pending. */
static int javaFailed(JNIEnv *env) {
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionDescribe(env);
	return 1;
}

/* djbridge.DJInvoker.CallJava(entry, clazz, method, args): the registered class's static entry(clazz, method, args). */
static MonoString *callJava(MonoString *entry, MonoString *clazz, MonoString *method, MonoArray *args) {
	JNIEnv *env = javaEnv();
	char *name = mono_string_to_utf8(entry);
	jmethodID m = (*env)->GetStaticMethodID(env, registeredClass, name,
		"(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/String;");
	mono_free(name);
	jobjectArray jargs = (*env)->NewObjectArray(env, mono_array_length(args), stringClass, NULL);
	for (jsize i = 0; i < (jsize)mono_array_length(args); i++)
		(*env)->SetObjectArrayElement(env, jargs, i, toJava(env, mono_array_get(args, MonoString *, i)));
	jstring ret = m ? (*env)->CallStaticObjectMethod(env, registeredClass, m, toJava(env, clazz), toJava(env, method), jargs) : NULL;
	MonoString *result = javaFailed(env) ? mono_string_new(domain, "exception:a Java error, written to the JVM's standard error")
	                                     : toMono(env, ret);
	(*env)->PopLocalFrame(env, NULL);
	return result;
}

/* djbridge.JDInvoker.OnProxyCallback(proxyHandle, callbackHandle, evt, arg): a .NET event reaches JDInvoker.onProxyCallback. */
static void onProxyCallback(int proxyHandle, int callbackHandle, MonoString *evt, MonoString *arg) {
	JNIEnv *env = javaEnv();
	jmethodID m = (*env)->GetStaticMethodID(env, invokerClass, "onProxyCallback", "(IILjava/lang/String;Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, invokerClass, m, proxyHandle, callbackHandle, toJava(env, evt), toJava(env, arg));
	javaFailed(env);
	(*env)->PopLocalFrame(env, NULL);
}

JNIEXPORT void JNICALL Java_com_obvelor_lisa_jdbridge_JDInvoker_register(JNIEnv *env, jclass self, jclass clazz) {
	invokerClass = (*env)->NewGlobalRef(env, self);
	registeredClass = (*env)->NewGlobalRef(env, clazz);
	stringClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
}

JNIEXPORT void JNICALL Java_com_obvelor_lisa_jdbridge_JDInvoker_startCLR(JNIEnv *env, jclass self) {
	if (domain)
		return;
	/* the JVM opened this library RTLD_LOCAL: Mono's own native helpers need its symbols global */
	dlopen("libmonosgen-2.0.so.1", RTLD_LAZY | RTLD_GLOBAL | RTLD_NOLOAD);
	mono_set_signal_chaining(1);
	mono_config_parse(NULL);
	domain = mono_jit_init_version("jdglue", "v4.0.30319");
	mono_domain_set_config(domain, ".", "jdglue.config");
	mono_dangerous_add_raw_internal_call("djbridge.DJInvoker::CallJava", callJava);
	mono_dangerous_add_raw_internal_call("djbridge.JDInvoker::OnProxyCallback", onProxyCallback);
}

JNIEXPORT void JNICALL Java_com_obvelor_lisa_jdbridge_JDInvoker_stopCLR(JNIEnv *env, jclass self) {
	if (domain)
		mono_jit_cleanup(domain);
}

/* Calls the static .NET method glueType.glueMethod(assembly, type, method, args) of the assembly at gluePath. */
JNIEXPORT jstring JNICALL Java_com_obvelor_lisa_jdbridge_JDInvoker_invoke(JNIEnv *env, jclass self, jstring gluePath,
		jstring glueType, jstring glueMethod, jstring assembly, jstring type, jstring method, jobjectArray args) {
	Java_com_obvelor_lisa_jdbridge_JDInvoker_startCLR(env, self);
	void *dummy, *cookie = mono_threads_attach_coop(domain, &dummy);
	const char *path = (*env)->GetStringUTFChars(env, gluePath, NULL);
	const char *typeName = (*env)->GetStringUTFChars(env, glueType, NULL);
	const char *methodName = (*env)->GetStringUTFChars(env, glueMethod, NULL);
	char ns[256] = "";
	const char *dot = strrchr(typeName, '.');
	if (dot && dot - typeName < (int)sizeof ns)
		strncat(ns, typeName, dot - typeName);
	MonoAssembly *a = mono_domain_assembly_open(domain, path);
	MonoClass *k = a ? mono_class_from_name(mono_assembly_get_image(a), ns, dot ? dot + 1 : typeName) : NULL;
	MonoMethod *m = k ? mono_class_get_method_from_name(k, methodName, 4) : NULL;
	jstring ret;
	if (m) {
		MonoArray *margs = mono_array_new(domain, mono_get_string_class(), (*env)->GetArrayLength(env, args));
		for (jsize i = 0; i < (*env)->GetArrayLength(env, args); i++)
			mono_array_setref(margs, i, toMono(env, (*env)->GetObjectArrayElement(env, args, i)));
		void *params[] = { toMono(env, assembly), toMono(env, type), toMono(env, method), margs };
		MonoObject *exc = NULL;
		ret = toJava(env, (MonoString *)mono_runtime_invoke(m, NULL, params, &exc));
	} else
		ret = (*env)->NewStringUTF(env, "exception:no glue method found");
	(*env)->ReleaseStringUTFChars(env, gluePath, path);
	(*env)->ReleaseStringUTFChars(env, glueType, typeName);
	(*env)->ReleaseStringUTFChars(env, glueMethod, methodName);
	mono_threads_detach_coop(cookie, &dummy);
	return ret;
}
