/*
 * Collects the qualified names of types tied to the @Provides annotation during compilation and
 * writes them, one per line, to a resource in the class output. In each ordinary round it first
 * reloads names already in that resource, then inspects the annotated elements. A class is
 * recorded when the instantiability checks pass. A field records its enclosing type only when it
 * is static and final; otherwise a compile error is reported. In the final round the shared
 * Descriptor writes the collected set and each name is echoed as a note.
 */
package oracle.dbtools.plugin.apt;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

@SupportedAnnotationTypes({ AnnotationProcessor.PROVIDES_ANNOTATION })
public class AnnotationProcessor extends AbstractProcessor {

	private final InstantiableTypes instantiables;

	public AnnotationProcessor() {
		this.instantiables = new InstantiableTypes();
	}

	@Override
	public SourceVersion getSupportedSourceVersion() {
		return SourceVersion.latest();
	}

	@Override
	public boolean process(Set<? extends TypeElement> annotations,
			RoundEnvironment roundEnv) {

		Filer filer = processingEnv.getFiler();
		Messager messager = processingEnv.getMessager();

		// Writing only after the last round lets every round add its names first, and the Filer
		// allows a given resource to be created only once per run.
		if (roundEnv.processingOver()) {
			providers.write(filer);
			for (String type : providers) {
				messager.printMessage(Diagnostic.Kind.NOTE, "Discovered type annotated with @Provides: "
							+ type);
			}
		} else {
			processProviders(roundEnv, messager, filer);
		}

		// Returning true claims the @Provides annotation so later processors are not asked to
		// handle it.
		return true;
	}

	private void processInstanceProvider(Messager messager, Element element) {
		VariableElement field = VariableElement.class.cast(element);

		Set<Modifier> modifiers = field.getModifiers();
		TypeElement parent = TypeElement.class.cast(field.getEnclosingElement());
		String parentTypeName = parent.getQualifiedName().toString();
		String fieldName = parentTypeName + '.' + field.getSimpleName();

		// Both modifiers are required; a static but non-final field gets an error and adds
		// nothing.
		boolean isFinalStaticField = modifiers.contains(Modifier.FINAL) && modifiers.contains(Modifier.STATIC);

		if (isFinalStaticField) {
			// The enclosing type's name is recorded, not the field's name.
			providers.add(parentTypeName);
		} else {
			messager.printMessage(Diagnostic.Kind.ERROR,
					"The following field must be final and static when annotated with @Provides " + fieldName);
		}
	}

	private void processProviders(RoundEnvironment roundEnv, Messager messager, Filer filer) {
		// Reading first merges names from an earlier compilation into the same output; rereading
		// in every round adds no duplicates because elements is a set.
		providers.read(filer);
		TypeElement provides = processingEnv.getElementUtils().getTypeElement(PROVIDES_ANNOTATION);
		Set<? extends Element> elementsAnnotatedWith = roundEnv.getElementsAnnotatedWith(provides);

		for (Element element : elementsAnnotatedWith) {
			// Elements of any other kind, such as interfaces or methods, are ignored without a
			// message.
			switch (element.getKind()) {
			case CLASS:
				processServiceProvider(filer, messager, element);
				break;
			case FIELD:
				processInstanceProvider(messager, element);
				break;
			default:
				break;
			}
		}
	}

	private void processServiceProvider(Filer filer, Messager messager, Element element) {
		TypeElement type = TypeElement.class.cast(element);
		boolean instantiable = instantiables.isInstantiable(type);
		String name = type.getQualifiedName().toString();
		// A concrete class that is not instantiable is left out, again without a message.
		if (instantiable || !instantiables.isConcreteType(type)) {
			providers.add(name);
		}
	}

	// A null argument is skipped so finally blocks can pass a reader that was never opened.
	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private final Descriptor providers = new Descriptor(SERVICE_PATH);

	private static class Descriptor implements Iterable<String> {

		/**
		 * TreeSet keeps the names unique and sorted, so the written file lists them in sorted
		 * order.
		 */
		private final Set<String> elements = new TreeSet<String>();
		private final String path;

		Descriptor(String path) {
			this.path = path;
		}

		@Override
		public Iterator<String> iterator() {
			return elements.iterator();
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Descriptor [path=");
			builder.append(path);
			builder.append(", elements=");
			builder.append(elements);
			builder.append("]");
			return builder.toString();
		}

		void add(String element) {
			elements.add(element);
		}

		void read(Filer filer) {
			FileObject file = null;
			BufferedReader reader = null;
			try {
				// If this or the read fails, for example because no earlier run wrote the file,
				// the IOException is swallowed below and any lines already read stay in the set.
				file = filer.getResource(StandardLocation.CLASS_OUTPUT, "", path);
				reader = new BufferedReader(new InputStreamReader(file.openInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					elements.add(line);
				}
			} catch (IOException e) {
				// swallow
			} finally {
				close(reader);
			}
		}

		void write(Filer filer) {
			// An empty set creates no resource at all.
			if (elements.isEmpty()) {
				return;
			}
			Writer writer = null;
			FileObject file = null;
			try {
				file = filer.createResource(StandardLocation.CLASS_OUTPUT, "", path);
				writer = file.openWriter();
				for (String element : elements) {
					writer.write(element);
					// The newline terminator matches the line-by-line format that read() parses
					// back.
					writer.write("\n");
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				close(writer);
			}
		}
	}

	// Resolved against the class output root with an empty package name.
	public static final String SERVICE_PATH = "META-INF/oracle.dbtools.plugin.api.di.providers";
	static final String PROVIDES_ANNOTATION = "oracle.dbtools.plugin.api.di.annotations.Provides";
}
