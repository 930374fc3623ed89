package throwables;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public class ThrowableSuppressor {
  /**
   * Appends the specified exception to the exceptions that were suppressed
   * in order to deliver this exception.
   * 
   * @param cause the main exception.
   * @param exception the exception to be added to the suppressed exceptions of {@code cause}.
   */
  public void addSuppressed(Throwable cause, Throwable exception) {
    Intrinsics.checkNotNullParameter(cause, "cause");
    Intrinsics.checkNotNullParameter(exception, "exception");

    // If Throwable has no addSuppressed(Throwable) method, this call does nothing.
    Method addSuppressedMethod = SuppressedMethodHolder.addSuppressedMethod;
    if (addSuppressedMethod != null) {
      try {
        addSuppressedMethod.invoke(cause, exception);
      } catch (Throwable thrown) {
        // Reflection failures, including InvocationTargetException, are rethrown exactly as
        // thrown.
        throw sneakyThrow(thrown);
      }
    }
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * The method lookup runs once, when addSuppressedMethod is first read.
   */
  private static final class SuppressedMethodHolder {
    public static final Method addSuppressedMethod;

    static {
      Method[] throwableMethods = Throwable.class.getMethods();

      Method found = null;
      for (Method it : throwableMethods) {
        if (Intrinsics.areEqual(it.getName(), "addSuppressed")
            && Intrinsics.areEqual(ArraysKt.singleOrNull(it.getParameterTypes()), Throwable.class)) {
          found = it;
          break;
        }
      }
      addSuppressedMethod = found;

      // Looks up getSuppressed as well; the result is not kept.
      for (Method it : throwableMethods) {
        if (Intrinsics.areEqual(it.getName(), "getSuppressed")) {
          break;
        }
      }
    }
  }
}
