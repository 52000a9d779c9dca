// The simulated vehicle's description, read from a JSON vehicle file.
package stubs.vehicle;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class VehicleFile {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public String vin;
    public String manufacturer;
    public String program;
    public boolean doip;
    /** A VW vehicle of the MEB platform (its gateway modules answer on ids of their own). */
    public boolean meb;
    /** Optional master DID list path, relative to the vehicle file. */
    public String masterDidList;
    public List<ModuleData> modules = new ArrayList<>();

    /** The file this was read from; null for the sample shipped on the class path. */
    @JsonIgnore
    private Path source;

    public static VehicleFile read(Path path) throws IOException {
        VehicleFile file = MAPPER.readValue(path.toFile(), VehicleFile.class);
        file.source = path.toAbsolutePath();
        return file;
    }

    /** The sample vehicle shipped as class-path resource sample-vehicle.json. */
    public static VehicleFile sample() {
        try (InputStream in = VehicleFile.class.getResourceAsStream("/sample-vehicle.json")) {
            return MAPPER.readValue(in, VehicleFile.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A path given relative to the vehicle file (to the working directory for the sample). */
    public Path resolve(String relative) {
        return source == null ? Paths.get(relative) : source.getParent().resolve(relative);
    }
}
