package talveno.adventure.abels.website;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneratorTest {

    @Test
    void writesOnePagePerMountainTheListPagesAndTheCsv(@TempDir Path source, @TempDir Path output) throws Exception {
        Files.write(source.resolve("SydneyAbels.csv"), List.of(
                "-33.7,150.6,Mount Alpha,1020,1000,x,12%,30.0,55 km,Blue Mountains,National Park,Alpha NP,Walk,8.5,10,1,Y,,,Sandstone",
                "-33.9,150.4,Mount Beta,800,300,x,9%,25.3,70 km,Southern Highlands,State Forest,Beta SF,Walk,6.0,5,2,N,,,Basalt"));
        Files.writeString(source.resolve("mountainTemplate.html"),
                "<title>{title}</title><p>{location} {elevation} {points}</p>{gpxLink}<div>{mainText}</div>{mountainList}");
        Files.writeString(source.resolve("mapTemplate.html"), "<body>{mountainList}</body>");
        Files.writeString(source.resolve("mountainListTemplate.txt"), "<html><body>");
        Files.createDirectory(source.resolve("text"));
        Files.writeString(source.resolve("text/Mount Alpha.txt"), "Follow the ridge north.");

        new Generator(source.toFile()).generateWebsite(output.toFile());

        String alpha = Files.readString(output.resolve("Mount Alpha.html"));
        assertTrue(alpha.startsWith("<title>Mount Alpha (Mountains of Sydney)</title><p>-33.7, 150.6 1020 metres 10</p>"
                + "<p><a id='gpxLink' href=\"gpx/Mount Alpha.gpx\""), alpha);
        assertTrue(alpha.contains("<div>Follow the ridge north.</div>"), alpha);
        // Mount Beta has no GPX track (marked * in the list) and no text file.
        String beta = Files.readString(output.resolve("Mount Beta.html"));
        assertTrue(beta.contains("</p><div></div>") && beta.contains("Mount Beta *</a>"), beta);
        assertTrue(Files.readString(output.resolve("mountainList.html")).contains("<a href='Mount Beta.html'>Mount Beta</a>"));
        assertTrue(Files.readString(output.resolve("mountainMap.html")).contains("<a href=\"Mount Alpha.html\">Mount Alpha</a>"));
        assertEquals("-33.9,150.4,Mount Beta,800,300,9%,25.3,70 km,Southern Highlands,State Forest,Beta SF,Walk,6.0,5,2,Basalt",
                Files.readAllLines(output.resolve("MountainsOfSydney.csv")).get(2));
    }
}
