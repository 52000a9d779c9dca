// Stand-in for the host's FrameworkUtilHelper: classes loaded from the class path belong to the running framework.
package stubs.launcher;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class ClassPathBundleFinder implements FrameworkUtilHelper {

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        return Optional.ofNullable(Launcher.framework());
    }
}
