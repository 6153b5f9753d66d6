/*
 * Packs several unrelated one-argument mappings into one Function1. kind, fixed at construction,
 * selects which one runs, and input must be of the type that case casts to or a ClassCastException
 * follows.
 */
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

public final class MappingFunction implements Function1 {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.kind) {
            case 0: {
                KernelPrepareResult status = (KernelPrepareResult) input;
                Intrinsics.checkNotNullParameter(status, "result");
                // Kind 0 only logs the kernel prepare result's state, ready flag and restart flag.
                Log.i("NativeWebView", "Manual compatible kernel prepare from bridge: state=" + status.state + " ready=" + status.ready + " requiresRestart=" + status.requiresRestart);
                return Unit.INSTANCE;
            }
            case 1: {
                QueryItem item = (QueryItem) input;
                Intrinsics.checkNotNullParameter(item, "item");
                String encoded = Uri.encode(item.key);
                // Kind 1 builds one query pair: the encoded key alone, or key=value when hasValue
                // is set, with a null value giving an empty one; for example, key "a b" with
                // hasValue and a null value gives "a%20b=".
                if (item.hasValue) {
                    String value = item.value;
                    if (value == null) {
                        value = "";
                    }
                    encoded = encoded + "=" + Uri.encode(value);
                } else {
                    Intrinsics.checkNotNull(encoded);
                }
                return encoded;
            }
            case 2: {
                StackTraceElement element = (StackTraceElement) input;
                String className = element.getClassName();
                Intrinsics.checkNotNullExpressionValue(className, "getClassName(...)");
                return StringsKt.substringAfterLast(className, '.', className) + "." + element.getMethodName() + ":" + element.getLineNumber();
            }
            case 3: {
                Object[] args = new Object[1];
                ((Byte) input).byteValue();
                args[0] = Byte.valueOf((byte) input);
                // Kind 3 gives two lowercase hex digits per byte, with negatives shown as
                // unsigned: -1 gives "ff" and 10 gives "0a".
                return String.format("%02x", Arrays.copyOf(args, 1));
            }
            case 4: {
                KernelManifestTarget target = (KernelManifestTarget) input;
                Intrinsics.checkNotNullParameter(target, "it");
                return target.id;
            }
            case 5: {
                MatchResult match = (MatchResult) input;
                Intrinsics.checkNotNullParameter(match, "it");
                String group = match.getValue();
                Intrinsics.checkNotNullExpressionValue(group, "group(...)");
                // Kind 5 parses the matched text as an Int, or returns null when it is not a valid
                // Int, such as a value beyond Int range.
                return StringsKt.toIntOrNull(group);
            }
            case 6: {
                Intrinsics.checkNotNullParameter(input, "it");
                Random.Default.getClass();
                // Random value from 65536 up to Integer.MAX_VALUE
                return Random.Default.nextInt(2147418112) + 65536;
            }
            default: {
                // Any other kind returns whether the input is null.
                if (input == null) {
                    return true;
                }
                return false;
            }
        }
    }
}
