package physics;

import java.util.List;

/**
 * The bodies of one group, which move and freeze together, with the overrides that apply to them.
 */
public final class FixtureData {
    public final String name;
    public final List<Solid> members;
    public final ConfigOverrides style;
    // style, as the freeze check names it (the group's freeze overrides).
    public final ConfigOverrides freezeParams;

    public FixtureData(String name, List members, ConfigOverrides style) {
        this.name = name;
        this.members = members;
        this.style = style;
        this.freezeParams = style;
    }

    @Override
    public String toString() {
        return this.name + this.members;
    }
}
