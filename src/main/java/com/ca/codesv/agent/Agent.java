package com.ca.codesv.agent;

import com.ca.codesv.agent.hijack.HijackBehavior;
import com.ca.codesv.agent.hijack.HijackContext;
import com.ca.codesv.agent.hijack.HijackMode;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.Modifier;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites methods of classes in the running JVM so that registered {@link HijackBehavior}s run
 * before or after their bodies.
 * <p>
 * The agent is installed into the JVM on first use through the Attach API
 * ({@code ByteBuddyAgent.install()}), and opens {@code java.base}'s {@code java.net} and
 * {@code java.lang} packages to this library, whose reflection on JDK internals needs them. A
 * retransforming class file transformer injects a call into each hijacked method. Code injected
 * into a JDK class can only name classes the boot loader sees, so it reaches the behaviours through
 * a {@link BiFunction} that the agent stores in the system properties.
 */
public final class Agent {

    private static final Logger logger = LoggerFactory.getLogger(Agent.class);

    /**
     * System property key of the dispatcher the injected code calls.
     */
    private static final String DISPATCHER_KEY = "com.ca.codesv.agent.dispatcher";

    private static volatile Agent instance;

    /**
     * Registered hijacks keyed by {@code className#methodName}.
     */
    private final Map<String, Hijack> hijacks = new ConcurrentHashMap<>();

    /**
     * Set while a behaviour runs on the thread, so that hijacked calls made by a behaviour run
     * their original body.
     */
    private final ThreadLocal<Boolean> runningBehavior = new ThreadLocal<>();

    private final Instrumentation instrumentation;
    private final Exception installFailure;
    private volatile Throwable transformFailure;

    private Agent() {
        Instrumentation installed = null;
        Exception failure = null;
        try {
            installed = install();
            installed.addTransformer(new HijackTransformer(), true);
            System.getProperties().put(DISPATCHER_KEY, new Dispatcher());
        } catch (Exception e) {
            logger.error("Cannot install the agent into the running JVM.", e);
            installed = null;
            failure = e;
        }
        instrumentation = installed;
        installFailure = failure;
    }

    /**
     * Returns the agent of this JVM, installing it on first use.
     *
     * @return the agent
     */
    public static Agent getInstance() {
        Agent agent = instance;
        if (agent == null) {
            synchronized (Agent.class) {
                if (instance == null) {
                    instance = new Agent();
                }
                agent = instance;
            }
        }
        return agent;
    }

    /**
     * Makes every later call of the named method (all its overloads) run the behaviour. Registering
     * the same method again replaces its behaviour.
     *
     * @param className the fully qualified name of the class declaring the method
     * @param methodName the method name
     * @param behavior the behaviour to run
     * @throws AgentException when the agent is not installed, the class or method is not found or
     *         the class cannot be changed
     */
    public synchronized void handleHijack(String className, String methodName, HijackBehavior behavior)
            throws AgentException {
        if (instrumentation == null) {
            throw new AgentException("The agent is not installed in this JVM.", installFailure);
        }
        Class<?> target = findClass(className);
        if (!declaresMethod(target, methodName)) {
            throw new AgentException("Class " + className + " declares no method " + methodName + ".");
        }
        String key = className + '#' + methodName;
        Hijack hijack = new Hijack(className, methodName, behavior.getHijackMode(), behavior);
        Hijack previous = hijacks.put(key, hijack);
        if (previous != null && previous.mode == hijack.mode) {
            // The injected call looks the behaviour up by key, so swapping it is enough.
            logger.debug("Hijack of {} replaced.", key);
            return;
        }
        transformFailure = null;
        try {
            instrumentation.retransformClasses(target);
        } catch (UnmodifiableClassException | RuntimeException | LinkageError e) {
            transformFailure = e;
        }
        if (transformFailure != null) {
            restore(key, previous);
            throw new AgentException("Cannot hijack " + key + ".", transformFailure);
        }
        logger.debug("Method {} hijacked in mode {}.", key, hijack.mode);
    }

    private void restore(String key, Hijack previous) {
        if (previous == null) {
            hijacks.remove(key);
        } else {
            hijacks.put(key, previous);
        }
    }

    private static Instrumentation install() {
        Instrumentation installed = ByteBuddyAgent.install();
        Module library = Agent.class.getModule();
        installed.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.net", Set.of(library), "java.lang", Set.of(library)), Set.of(), Map.of());
        return installed;
    }

    private static Class<?> findClass(String className) throws AgentException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className, false, loader != null ? loader : Agent.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AgentException("Class " + className + " not found.", e);
        }
    }

    private static boolean declaresMethod(Class<?> target, String methodName) {
        for (Method method : target.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Injects the dispatcher calls of the registered hijacks into a class file.
     */
    private byte[] instrument(ClassLoader loader, byte[] classFile, List<Hijack> classHijacks) throws Exception {
        ClassPool pool = new ClassPool(true);
        if (loader != null) {
            pool.appendClassPath(new LoaderClassPath(loader));
        }
        CtClass ctClass = pool.makeClass(new ByteArrayInputStream(classFile), false);
        try {
            for (Hijack hijack : classHijacks) {
                for (CtMethod method : ctClass.getDeclaredMethods(hijack.methodName)) {
                    int modifiers = method.getModifiers();
                    if (Modifier.isAbstract(modifiers) || Modifier.isNative(modifiers)) {
                        continue;
                    }
                    if (hijack.mode == HijackMode.REPLACE_BODY) {
                        method.insertBefore(dispatchCall(hijack, method, true));
                    } else {
                        method.insertAfter(dispatchCall(hijack, method, false));
                    }
                }
            }
            return ctClass.toBytecode();
        } finally {
            ctClass.detach();
        }
    }

    /**
     * Source of the injected call. The dispatcher gets the hijack key and {this, args}; before a
     * body, a non-null answer holds the value to return instead of running it.
     */
    private static String dispatchCall(Hijack hijack, CtMethod method, boolean replaceBody) throws Exception {
        String self = Modifier.isStatic(method.getModifiers()) ? "null" : "$0";
        String call = "((java.util.function.BiFunction) codesvDispatcher).apply(\"" + hijack.key()
                + "\", new Object[]{" + self + ", $args})";
        StringBuilder source = new StringBuilder("{ Object codesvDispatcher = System.getProperties().get(\"")
                .append(DISPATCHER_KEY).append("\");")
                .append(" if (codesvDispatcher instanceof java.util.function.BiFunction) {");
        if (replaceBody) {
            source.append(" Object[] codesvResult = (Object[]) ").append(call).append(";")
                    .append(" if (codesvResult != null) { ")
                    .append(method.getReturnType() == CtClass.voidType ? "return;" : "return ($r) codesvResult[0];")
                    .append(" }");
        } else {
            source.append(' ').append(call).append(';');
        }
        return source.append(" } }").toString();
    }

    /**
     * Runs the behaviour registered under a key for one call of a hijacked method.
     *
     * @return for {@link HijackMode#REPLACE_BODY}, a one-element array holding the value to return
     *         instead of running the body, or null to run the body
     */
    private Object[] dispatch(String key, Object self, Object[] args) {
        Hijack hijack = hijacks.get(key);
        if (hijack == null || runningBehavior.get() != null) {
            return null;
        }
        HijackContext context = new HijackContext(self, args);
        runningBehavior.set(Boolean.TRUE);
        try {
            Object result = hijack.behavior.execute(context);
            if (hijack.mode == HijackMode.REPLACE_BODY && !context.isContinueExecution()) {
                return new Object[]{result};
            }
        } catch (Exception e) {
            logger.warn("Hijack behaviour of {} failed, the method runs unchanged.", key, e);
        } finally {
            runningBehavior.remove();
        }
        return null;
    }

    /**
     * The transformer that injects the hijacks, on retransformation and on later class loads.
     */
    private final class HijackTransformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String internalName, Class<?> classBeingRedefined,
                                ProtectionDomain protectionDomain, byte[] classFile) {
            if (internalName == null) {
                return null;
            }
            String className = internalName.replace('/', '.');
            List<Hijack> classHijacks = new ArrayList<>();
            for (Hijack hijack : hijacks.values()) {
                if (hijack.className.equals(className)) {
                    classHijacks.add(hijack);
                }
            }
            if (classHijacks.isEmpty()) {
                return null;
            }
            try {
                return instrument(loader, classFile, classHijacks);
            } catch (Throwable e) {
                // An exception thrown here would be dropped by the JVM, so it is kept for handleHijack.
                logger.error("Cannot hijack methods of {}.", className, e);
                transformFailure = e;
                return null;
            }
        }
    }

    /**
     * The function stored in the system properties and called by the injected code.
     */
    private final class Dispatcher implements BiFunction<Object, Object, Object> {
        @Override
        public Object apply(Object key, Object call) {
            Object[] selfAndArgs = (Object[]) call;
            return dispatch((String) key, selfAndArgs[0], (Object[]) selfAndArgs[1]);
        }
    }

    /**
     * One registered hijack.
     */
    private static final class Hijack {
        private final String className;
        private final String methodName;
        private final HijackMode mode;
        private final HijackBehavior behavior;

        private Hijack(String className, String methodName, HijackMode mode, HijackBehavior behavior) {
            this.className = className;
            this.methodName = methodName;
            this.mode = mode;
            this.behavior = behavior;
        }

        private String key() {
            return className + '#' + methodName;
        }
    }
}
