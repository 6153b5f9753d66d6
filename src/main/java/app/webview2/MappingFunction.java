package app.webview2;

import android.net.Uri;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

import java.util.Arrays;

/**
 * One Function1 class serving several unrelated mappings, selected by kind. The caller must pass
 * the argument type that the chosen case casts to.
 */
public final class MappingFunction implements Function1 {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean result = true;
        switch (this.kind) {
            case 0: {
                KernelPrepareResult status = (KernelPrepareResult) obj;
                Intrinsics.checkNotNullParameter(status, "result");
                Log.i("NativeWebView", "Manual compatible kernel prepare from bridge: state=" + status.state + " ready=" + status.ready + " requiresRestart=" + status.requiresRestart);
                return Unit.INSTANCE;
            }
            case 1: {
                QueryItem item = (QueryItem) obj;
                Intrinsics.checkNotNullParameter(item, "item");
                // A valueless item encodes to the name alone. An item with a null value encodes to
                // "name=". For example, name "a b" with a null value gives "a%20b=".
                String encode = Uri.encode(item.key);
                if (item.hasValue) {
                    String str = item.value;
                    if (str == null) {
                        str = "";
                    }
                    encode = encode + "=" + Uri.encode(str);
                } else {
                    Intrinsics.checkNotNull(encode);
                }
                return encode;
            }
            case 2: {
                StackTraceElement element = (StackTraceElement) obj;
                String className = element.getClassName();
                Intrinsics.checkNotNullExpressionValue(className, "getClassName(...)");
                return StringsKt.substringAfterLast(className, '.', className) + "." + element.getMethodName() + ":" + element.getLineNumber();
            }
            case 3: {
                Object[] objArr = new Object[1];
                ((Byte) obj).byteValue();
                objArr[0] = Byte.valueOf((byte) obj);
                // Renders two lowercase hex digits. Negative bytes format as unsigned, so -1 gives
                // "ff".
                return String.format("%02x", Arrays.copyOf(objArr, 1));
            }
            case 4: {
                KernelManifestTarget target = (KernelManifestTarget) obj;
                Intrinsics.checkNotNullParameter(target, "it");
                return target.id;
            }
            case 5: {
                MatchResult match = (MatchResult) obj;
                Intrinsics.checkNotNullParameter(match, "it");
                String group = match.getValue();
                Intrinsics.checkNotNullExpressionValue(group, "group(...)");
                return StringsKt.toIntOrNull(group);
            }
            case 6: {
                Intrinsics.checkNotNullParameter(obj, "it");
                Random.Default.getClass();
                // Random value from 65536 up to Integer.MAX_VALUE
                return Random.Default.nextInt(2147418112) + 65536;
            }
            default: {
                // Fallback kind: yields true only for a null argument.
                if (obj == null) {
                    return result;
                }
                return false;
            }
        }
    }
}
