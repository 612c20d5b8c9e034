package physics;

import java.util.List;

/**
 * The bodies of one group, which move and freeze together, with the overrides that apply to them.
 */
public final class FixtureData {
    public final String name;
    public final List<Solid> members;
    public final ConfigOverrides style;

    public FixtureData(String name, List members, ConfigOverrides style) {
        this.name = name;
        this.members = members;
        this.style = style;
    }

    @Override
    public String toString() {
        return this.name + this.members;
    }
}
