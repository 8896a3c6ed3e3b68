/*
 * Exercises World with no activity. floor() builds it from the packaged assets, with an Output
 * that keeps only spoken text, loads a floor and clears what the load said. Tests then place the
 * hero, send actions through go(), which ticks the world after each one, and check entities,
 * level, health and speech. named() looks up a living entity by name.
 */
package cn.lanlevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The play jobs of World over the real floors, as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class WorldJobsTest {
    /**
     * Filled by the output's say and cleared after each load, so assertions see only what the
     * test's own steps made the world say.
     */
    private final List<String> said = new ArrayList<>();
    private World world;

    private void floor(int floor) throws Exception {
        GameData data = new GameData(RuntimeEnvironment.getApplication().getAssets()::open);
        world = new World(data, new World.Output() {
            // Sounds and silence are dropped; only spoken lines are recorded.
            @Override public void sound(String sound, Entity source, boolean loop) { }
            @Override public void silence() { }
            @Override public void say(String message) { said.add(message); }
        }, 0);
        world.load(floor);
        // The load's own speech would otherwise come before the lines that the tests compare.
        said.clear();
    }

    private void go(String... commands) {
        for (String command : commands) {
            world.action(command);
            // 800 ms of world time after each command lets it play out before the next command
            // runs.
            world.tick(800);
        }
    }

    private Entity named(String name) {
        // Dead entities are skipped, so a killed robot reads as null.
        return world.entities.stream().filter(e -> e.name.equals(name) && !e.dead).findFirst().orElse(null);
    }

    /** Each floor loads from its map with a player start, and floors 1 to 6 hold a lift. */
    @Test
    public void everyFloorLoadsWithItsPlayerStart() throws Exception {
        // All seven floors are loaded, and the lift check runs only for floors below 7.
        for (int floor = 1; floor <= 7; floor++) {
            floor(floor);
            assertEquals(floor, world.level);
            assertEquals(101, world.hero.type);
            if (floor < 7) assertNotNull(named("Lift"));
        }
    }

    /** Walking into a floor's lift closes it, moves it, and loads the next floor. */
    @Test
    public void eachLiftCarriesTheHeroToTheNextFloor() throws Exception {
        for (int floor = 1; floor <= 6; floor++) {
            floor(floor);
            Entity lift = named("Lift");
            // Standing one cell above the lift, forward walks into it and must start a ride.
            world.hero.position(lift.x, lift.y - 1);
            world.action("forward");
            assertNotNull("floor " + floor, world.ride);
            // The ride gets up to 20 ticks of 500 ms, 10 s in all, to load the next floor.
            for (int i = 0; i < 20 && world.level == floor; i++) world.tick(500);
            assertEquals(floor + 1, world.level);
        }
    }

    @Test
    public void aLockedDoorOpensWithItsKey() throws Exception {
        floor(1);
        world.hero.position(1, 5);
        // The soldier is marked dead so that it takes no part in the door steps.
        named("Soldier").dead = true;
        go("use");
        // At 1,5 the hero does not have the key yet, so use reports the door locked.
        assertEquals(List.of("门锁着"), said);
        world.hero.position(1, 2);
        // The steps from 1,2 must end with the red door open and the hero at row 6.
        go("forward", "use", "forward", "forward", "use", "forward");
        assertTrue(named("DoorRed").open);
        assertEquals(6, world.hero.y);
    }

    @Test
    public void theAccessCodePadOpensOnlyForTheFiveDigits() throws Exception {
        floor(6);
        world.hero.position(1, 3);
        go("use");
        // Digits go in one at a time through digit(); the fifth one completes the entry.
        for (char digit : "11111".toCharArray()) world.digit(String.valueOf(digit));
        assertEquals("密码错误", said.get(said.size() - 1));
        // Two seconds pass before the second try at the pad.
        world.tick(2000);
        go("use");
        for (char digit : world.accessDigits.toCharArray()) world.digit(String.valueOf(digit));
        assertEquals("密码正确", said.get(said.size() - 1));
        assertTrue(named("DoorCode").open);
    }

    @Test
    public void aHostageFollowsOrStandsWhenCommanded() throws Exception {
        floor(4);
        world.hero.position(1, 2);
        // quarterLeft and use set commandHuman to the hostage that the order then goes to.
        go("quarterLeft", "use");
        Entity hostage = world.commandHuman;
        world.humanOrder("MsgFollowMe");
        assertTrue(hostage.following);
        // An order clears commandHuman, so use must be sent again before the next order.
        assertNull(world.commandHuman);
        go("use");
        world.humanOrder("MsgStand");
        assertFalse(hostage.following);
    }

    @Test
    public void aRobotHuntsAndHurtsUntilItIsShot() throws Exception {
        floor(3);
        world.hero.position(1, 4);
        // Six one-second ticks let the Grenader come closer, below row 10, and hurt the hero.
        for (int i = 0; i < 6; i++) world.tick(1000);
        assertTrue(named("Grenader").y < 10);
        assertTrue(world.health < 100);
        world.admin("MsgYourWeapon");
        world.admin("MsgYourArmor");
        // Up to 10 rounds of weapon2 and fire must kill it; after that, named returns null.
        for (int i = 0; i < 10 && named("Grenader") != null; i++) go("weapon2", "fire");
        assertNull(named("Grenader"));
    }

    /** A grenade thrown at the hero and caught in its flight is the hero's and flies back. */
    @Test
    public void aCaughtGrenadeFliesBackToItsThrower() throws Exception {
        floor(3);
        world.hero.position(1, 5);
        Entity grenade = null;
        // Polls for up to 400 ticks of 50 ms, 20 s in all, for an armed grenade that has started
        // its flight.
        for (int i = 0; i < 400 && grenade == null; i++) {
            world.tick(50);
            grenade = world.entities.stream().filter(e -> e.armedGrenade() && e.travelStarted && !e.dead)
                    .findFirst().orElse(null);
        }
        // A catch during the flight makes the grenade the hero's, and it then moves past row 5,
        // away from the hero.
        world.action("useOrCatch");
        assertTrue(grenade.playerOwned);
        assertTrue(grenade.fy > 5);
    }

    /** An AutoGrab trap that the hero walks up to goes off, and its explosion joins the floor. */
    @Test
    public void anAutoGrabTrapGoesOffBesideTheHero() throws Exception {
        floor(3);
        Entity mine = named("Mine");
        // Setting AutoGrab on the floor-3 mine makes it go off as the hero steps up beside it.
        mine.props.put("AutoGrab", "1");
        world.hero.position(1, 4);
        // One step takes the hero from row 4 to row 5, beside the mine.
        go("forward");
        assertEquals(5, world.hero.y);
        assertTrue(mine.dead);
        assertNotNull(named("Explosion"));
    }

    @Test
    public void theTeleportCarriesTheHeroPastTheWall() throws Exception {
        floor(2);
        world.hero.position(1, 2);
        go("forward");
        // After one forward step, the teleport gets 5 s to move the hero past the wall to row 6.
        for (int i = 0; i < 10; i++) world.tick(500);
        assertEquals(6, world.hero.y);
    }

    @Test
    public void theRescueIsWonOnceTheKillerIsDownAndTheHostagesFlyAway() throws Exception {
        floor(7);
        // 1000 damage downs the killer at once; the hostages then get up to 300 ticks of 100 ms,
        // 30 s in all, to fly away.
        world.damage(named("HelicopterKiller"), 1000, 1);
        go("forward", "use");
        for (int i = 0; i < 300 && !world.won; i++) world.tick(100);
        assertTrue(world.won);
    }

    @Test
    public void theRescueFailsWhenAHostageDies() throws Exception {
        floor(7);
        // The hostage's death alone must drop the hero's health to 0.
        world.damage(named("Hostage"), 1000, 1);
        assertEquals(0, world.health);
    }
}
