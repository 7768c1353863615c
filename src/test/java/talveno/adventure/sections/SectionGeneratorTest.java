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
    void sectionsSplitAtThePeakAndEnd() {
        List<Location> route = new ArrayList<>();
        int[] elevations = {10, 30, 20, 25};
        for (int i = 0; i < elevations.length; i++) {
            Location location = new Location(-34, 151 + i * 0.001);
            location.setElevation(elevations[i]);
            route.add(location);
        }

        List<Section> sections = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> new SectionGenerator(null).getSections(route));

        List<List<Integer>> sectionElevations = sections.stream()
                .map(section -> section.getLocations().stream().map(Location::getElevation).collect(Collectors.toList()))
                .collect(Collectors.toList());
        assertEquals(List.of(List.of(10, 30), List.of(30, 20, 25)), sectionElevations);
        assertEquals("ascend 20 metres", sections.get(0).toString());
        assertEquals("descend 5 metres", sections.get(1).toString());
    }
}
