/*
 * Times every method of the classes named at run time and records each call in CallModel. The
 * agent entry points store the Instrumentation and register one retransform-capable transformer,
 * and premain also opens the main window. Each instrument call must come after an entry point has
 * run: it adds the class's internal name to the shared set, then asks the JVM to retransform the
 * class. For classes in the set, transform rewrites each method with ASM so that it saves the
 * start time on entry and calls CallModel.record on exit.
 */
package mitaza.instrumentation;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

import mitaza.presentation.overview.MonsterGUI;

/**
 * Java agent that times every method of the classes named to it and records each call in CallModel.
 */
public class Instrumenter implements ClassFileTransformer {
	private static Instrumentation instrumentation;
	/**
	 * Written by instrument and read by transform, which can run on different threads.
	 */
	private static final Set<String> instrumentedClasses = Collections.synchronizedSet(new HashSet<String>());

	public static void premain(String args, Instrumentation instrumentation) {
		agentmain(args, instrumentation);
		MonsterGUI.main(new String[0]);
	}

	/**
	 * Registers the transformer without opening a window; under java -jar the JVM calls this
	 * before Main-Class.
	 */
	public static void agentmain(String args, Instrumentation instrumentation) {
		Instrumenter.instrumentation = instrumentation;
		// Passing true lets retransformClasses run this transformer again for classes that are
		// already loaded.
		instrumentation.addTransformer(new Instrumenter(), true);
	}

	public static void instrument(String className) throws ClassNotFoundException, UnmodifiableClassException {
		Class<?> instrumentedClass = Class.forName(className);
		// transform receives slash-separated internal names, such as
		// mitaza/instrumentation/InstrumenterTest$Sleeper, so the set stores that form. The name
		// is added before retransforming, because otherwise transform would skip the class.
		instrumentedClasses.add(Type.getInternalName(instrumentedClass));
		instrumentation.retransformClasses(instrumentedClass);
	}

	@Override
	public byte[] transform(ClassLoader loader, final String className, Class<?> classBeingRedefined,
	    ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		if (!instrumentedClasses.contains(className)) {
			// Returning null keeps the class bytes unchanged.
			return null;
		}
		ClassReader reader = new ClassReader(classfileBuffer);
		// COMPUTE_MAXS recomputes stack and local sizes to cover the added local and pushes.
		// EXPAND_FRAMES below is what AdviceAdapter needs.
		ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
			    String[] exceptions) {
				// For example, mitaza/Foo with method bar gives "mitaza.Foo.bar".
				final String method = className.replace('/', '.') + "." + name;
				MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);
				return new AdviceAdapter(Opcodes.ASM9, visitor, access, name, descriptor) {
					private int beginning;

					@Override
					protected void onMethodEnter() {
						invokeStatic(Type.getType(System.class), new Method("currentTimeMillis", "()J"));
						// The long start time takes a new slot after the method's own locals.
						beginning = newLocal(Type.LONG_TYPE);
						storeLocal(beginning);
					}

					@Override
					protected void onMethodExit(int opcode) {
						// This runs before each return and each athrow in the method. It pushes
						// arguments in the order of record(String, long).
						push(method);
						loadLocal(beginning);
						invokeStatic(Type.getType(CallModel.class), new Method("record", "(Ljava/lang/String;J)V"));
					}
				};
			}
		}, ClassReader.EXPAND_FRAMES);
		return writer.toByteArray();
	}
}
