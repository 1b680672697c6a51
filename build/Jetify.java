import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Build step: copies each AAR of the first folder to the second, with its android.support references
 * (classes, layouts, manifest) rewritten to androidx by the served jetifier, so that the older libraries
 * run beside the androidx 1.0 set without a second copy of any class.
 */
public class Jetify {
    public static void main(String[] args) {
        Set<FileMapping> aars = new HashSet<>();
        for (File aar : new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"))) {
            aars.add(new FileMapping(aar, new File(args[1], aar.getName())));
        }
        new File(args[1]).mkdirs();
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null).transform2(aars, true, false);
    }
}
