/* Stand-in server: a world is just a name. */
package standin;

import org.bukkit.World;

final class StandInWorld implements World {

    private final String name;

    StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
