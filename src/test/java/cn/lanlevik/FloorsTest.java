package cn.lanlevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloorsTest {
    private final List<String> said = new ArrayList<>();

    private World newGame() throws Exception {
        GameData data = new GameData(RuntimeEnvironment.getApplication().getAssets()::open);
        return new World(data, new World.Output() {
            @Override public void sound(String sound, Entity source, boolean loop) { }
            @Override public void silence() { }
            @Override public void say(String message) { said.add(message); }
        }, 0);
    }

    /** Each floor loads from its map with a player start, and floors 1 to 6 hold a lift. */
    @Test
    public void everyFloorLoadsWithItsPlayerStart() throws Exception {
        World world = newGame();
        for (int floor = 1; floor <= 7; floor++) {
            world.load(floor);
            assertEquals(floor, world.level);
            assertEquals(101, world.hero.type);
            if (floor < 7) assertNotNull(lift(world));
        }
    }

    /** Walking into a floor's lift closes it, moves it, and loads the next floor. */
    @Test
    public void eachLiftCarriesTheHeroToTheNextFloor() throws Exception {
        World world = newGame();
        for (int floor = 1; floor <= 6; floor++) {
            world.load(floor);
            Entity lift = lift(world);
            world.hero.position(lift.x, lift.y - 1);
            world.action("forward");
            assertNotNull("floor " + floor, world.ride);
            for (int i = 0; i < 20 && world.level == floor; i++) world.tick(500);
            assertEquals(floor + 1, world.level);
        }
    }

    private static Entity lift(World world) {
        return world.entities.stream().filter(e -> e.type == 94).findFirst().orElse(null);
    }
}
