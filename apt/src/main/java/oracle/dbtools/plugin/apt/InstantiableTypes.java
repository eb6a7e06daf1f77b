package oracle.dbtools.plugin.apt;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.NestingKind;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;

/**
 * Decides whether the injector can create an instance of a type: a concrete class, top level or
 * static nested, with an {@code @Inject} constructor or a non-private constructor without
 * parameters.
 */
class InstantiableTypes {

	boolean isConcreteType(TypeElement type) {
		return type.getKind() == ElementKind.CLASS && !type.getModifiers().contains(Modifier.ABSTRACT);
	}

	boolean isInstantiable(TypeElement type) {
		if (!isConcreteType(type)) {
			return false;
		}
		if (type.getNestingKind() == NestingKind.MEMBER && !type.getModifiers().contains(Modifier.STATIC)) {
			return false;
		}
		if (type.getNestingKind() == NestingKind.LOCAL || type.getNestingKind() == NestingKind.ANONYMOUS) {
			return false;
		}
		for (ExecutableElement constructor : ElementFilter.constructorsIn(type.getEnclosedElements())) {
			if (isInject(constructor)) {
				return true;
			}
			if (constructor.getParameters().isEmpty() && !constructor.getModifiers().contains(Modifier.PRIVATE)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isInject(Element element) {
		return element.getAnnotationMirrors().stream()
				.anyMatch(a -> a.getAnnotationType().toString().equals("javax.inject.Inject"));
	}
}
