package talveno.adventure.sections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import talveno.osm.Location;

class SectionGeneratorTest {

    @Test
    void sectionsSplitAtThePeaksAndValleys() {
        // The peak is an end of the second section: it splits at the valley.
        assertEquals(List.of("ascend 20 metres", "descend 10 metres", "ascend 5 metres"), sections(10, 30, 20, 25));
        // Both ends are the lowest and highest points: the inner peak, then the valley.
        assertEquals(List.of("ascend 10 metres", "descend 5 metres", "ascend 15 metres"), sections(100, 110, 105, 120));
    }

    private static List<String> sections(int... elevations) {
        List<Location> route = new ArrayList<>();
        for (int i = 0; i < elevations.length; i++) {
            Location location = new Location(-34, 151 + i * 0.001);
            location.setElevation(elevations[i]);
            route.add(location);
        }
        List<Section> sections = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> new SectionGenerator(null).getSections(route));
        return sections.stream().map(Section::toString).collect(Collectors.toList());
    }
}
