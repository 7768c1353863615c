package talveno.adventure.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jgrapht.Graph;

import talveno.adventure.AdventureSource;
import talveno.osm.Location;
import talveno.osm.Street;

/**
 * Service to search the current map for places, streets
 * landmarks etc which can be identified by a name only.
 *
 */
public class SearchService {
    private AdventureSource adventureSource;
    
    public SearchService(AdventureSource adventureSource) {
        this.adventureSource = adventureSource;
    }
    
    /**
     * Identifies the place from the input which
     * is provided for us.
     *
     * Identifies streets (grouping together similar entries), places, landmarks etc.
     *
     * @param searchString  The question the user is trying to answer.
     * @return  The combined result of the search
     */
    public List<SearchResult> search(String searchString) {
        // A search of only spaces is empty too, since every name contains the empty string.
        if(searchString.trim().equals("")) {
            return Collections.emptyList();
        }
    
        if(adventureSource.getAdventure() == null || adventureSource.getAdventure().getStreetMap().isEmpty()) {
            // We have no points to search if there is no streetmap.
            return Collections.emptyList();
        }
    
        // Names are lowercased before matching, so matching ignores case.
        searchString = searchString.toLowerCase().trim();
        
        List<SearchResult> locations = getLocationResults(searchString);
        List<SearchResult> streets = getStreetResults(searchString);
        
        List<SearchResult> result = new ArrayList<>();
        result.addAll(locations);
        result.addAll(streets);
        
        // List.sort is stable. Results of equal fitness therefore keep locations before streets,
        // each in the order they were found.
        result.sort(getComparator(searchString));
        
        return result;
    }
    
    private List<SearchResult> getStreetResults(String searchString) {
        // Streets from the graph and ways outside the graph are matched alike and grouped
        // together.
        List<StreetSearchResult> simpleResults = getSimpleStreetResults(getGraph().edgeSet(), searchString);
        simpleResults.addAll(
                getSimpleStreetResults(
                        adventureSource.getAdventure().getPointsOfInterest().getNonGraphWays(),
                        searchString
                )
        );
    
        List<SearchResult> result = new ArrayList<>();
    
        // Streets will be grouped if the name and the highway type is exactly the same
        Map<StreetSearchResult, StreetGroupSearchResult> previousResults = new HashMap<>();
    
        for(StreetSearchResult streetSearchResult : simpleResults) {
            StreetGroupSearchResult existing = previousResults.get(streetSearchResult);
            if(existing == null) {
                // We do not have a similar item so create an empty group to be filled below
                existing = new StreetGroupSearchResult(streetSearchResult.getStreet());
                previousResults.put(streetSearchResult, existing);
            
                result.add(existing);
            }
        
            // This cannot throw, because the key equality is the same name and type test that
            // addStreet requires.
            existing.addStreet(streetSearchResult.getStreet());
        }
    
        return result;
    }
    
    private Comparator<SearchResult> getComparator(String searchString) {
    
        // The comparator compares the fitness of two search results
        // Lower fitness indicates better search ends up at the start of the list
    
        return new Comparator<>() {
            @Override
            public int compare(SearchResult o1, SearchResult o2) {
                // Fitness is only 0, 1 or 2, so the subtraction cannot overflow. For example,
                // exact against prefix gives 0 - 1 = -1.
                return getMatchFitness(o1.getName().toLowerCase(), searchString) - getMatchFitness(o2.getName().toLowerCase(), searchString);
            }
        };
    }
    
    /**
     * Smaller numbers means better matches
     *
     * @param name  The name to compare to the search string
     * @param searchString  The input search string
     * @return  The fitness of this result
     */
    private int getMatchFitness(String name, String searchString) {
        // We will ensure that these never return negative numbers
        if(name.equals(searchString)) {
            return 0;
        } else if(name.startsWith(searchString)) {
            return 1;
        } else {
            return 2;
        }
    }
    
    private List<StreetSearchResult> getSimpleStreetResults(Iterable<Street> streets, String searchString) {
        
        List<StreetSearchResult> result = new ArrayList<>();
        
        for(Street street : streets) {
            // Matches anywhere in the name, so "high" finds "Upper High Street".
            if(street.getName().toLowerCase().contains(searchString)) {
                // The search term is contained anywhere in the string
                result.add(new StreetSearchResult(street));
            }
        }
        
        return result;
    }
    
    private Graph<Location, Street> getGraph() {
        return adventureSource.getAdventure().getOsmGraph();
    }
    
    private List<SearchResult> getLocationResults(String searchString) {
        
        List<SearchResult> result = new ArrayList<>();
        
        for(Location location : adventureSource.getAdventure().getPointsOfInterest().getLocationsWithNames()) {
            String name = location.getTagValue("name");
            // Unnamed locations are skipped, so every LocationSearchResult has a name.
            if(name != null && name.toLowerCase().contains(searchString)) {
                result.add(new LocationSearchResult(location));
            }
        }
    
        return result;
    }
}
