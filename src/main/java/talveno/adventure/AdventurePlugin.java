/*
 * Entry point a plugin implements to register itself through an API.
 */
package talveno.adventure;

public interface AdventurePlugin {

    void registerPlugin(API api);
}
