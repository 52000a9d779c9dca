// Stand-in for the host's FrameworkUtil helper: classes loaded from the class path belong to the running framework.
package stubs.launcher;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class ClassPathBundleHelper implements FrameworkUtilHelper {

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        return Optional.ofNullable(Launcher.framework());
    }
}
