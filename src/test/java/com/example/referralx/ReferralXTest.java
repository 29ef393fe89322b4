package com.example.referralx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.StandInServer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test runs ReferralX in a stand-in server on a temporary folder, types console lines and reads what is printed. */
class ReferralXTest {
    /**
     * The command for the milestone of one referral. milestoneIsGivenOnce expects %player% to
     * become the referrer and %milestone% the count, as in "give Alice emerald 1".
     */
    private static final List<String> EMERALD = List.of("give %player% emerald %milestone%");

    @TempDir
    File dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    /** Writes the shipped config.yml with requiredPlayTimeHours 0 and the given path/value pairs, then starts the server. */
    private void start(Object... settings) throws Exception {
        File config = new File(dir, "plugins/ReferralX/config.yml");
        config.getParentFile().mkdirs();
        // REPLACE_EXISTING is needed because a test that restarts calls start again while the
        // first config.yml is still there.
        Files.copy(getClass().getResourceAsStream("/config.yml"), config.toPath(), StandardCopyOption.REPLACE_EXISTING);
        FileConfiguration values = YamlConfiguration.loadConfiguration(config);
        values.set("requiredPlayTimeHours", 0);
        for (int i = 0; i < settings.length; i += 2) {
            values.set((String) settings[i], settings[i + 1]);
        }
        values.save(config);
        // The constructor enables the plug-in, which reads config.yml, so the file must be saved
        // before this line.
        server = new StandInServer(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /** Types the lines and returns what they printed, without colour codes. */
    private String type(String... lines) throws Exception {
        // Clearing the buffer first makes the result hold only what these lines printed.
        out.reset();
        for (String line : lines) {
            server.console(line);
        }
        return printed();
    }

    private String ticks(int count) {
        out.reset();
        for (int i = 0; i < count; i++) {
            server.tick();
        }
        return printed();
    }

    private String printed() {
        // Removes each colour code, which is the section sign plus the character after it.
        return out.toString(StandardCharsets.UTF_8).replaceAll("\u00a7.", "");
    }

    /** Joins the player (NAME [ADDRESS]) and returns the code that /referral gives them. */
    private String code(String join) throws Exception {
        String name = join.split(" ")[0];
        // A join line may carry an address after the name, so the name is its first word.
        Matcher code = Pattern.compile("code is (\\w{6})").matcher(type("join " + join, name + " /referral"));
        assertTrue(code.find());
        return code.group(1);
    }

    private File dataFile() {
        return new File(dir, "plugins/ReferralX/referralData.yml");
    }

    private static String uuid(String name) {
        // This is the same name-based UUID the server builds on join, so it matches the keys in
        // referralData.yml.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void enableWritesTheFilesAndDisableSavesTheData() throws Exception {
        server = new StandInServer(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        assertArrayEquals(getClass().getResourceAsStream("/config.yml").readAllBytes(),
                Files.readAllBytes(new File(dir, "plugins/ReferralX/config.yml").toPath()));
        code("Alice");
        // The data file is deleted, so only a save during stop can bring back Alice's code.
        Files.delete(dataFile().toPath());
        type("stop");
        assertTrue(YamlConfiguration.loadConfiguration(dataFile()).contains(uuid("Alice") + ".code"));
    }

    @Test
    void referralGivesANewCodeThenTheSameOne() throws Exception {
        start();
        String first = type("join Alice", "Alice /referral");
        assertTrue(first.matches("\\[Alice] Your referral code is [A-Z0-9]{6}\n\\[Alice] Share it: .*\n"), first);
        // "[Alice] " is 8 characters and "Your referral code is " is 22, so the code sits at 30 to
        // 36.
        String code = first.substring(30, 36);
        assertEquals("[Alice] Your referral code is " + code + "\n[Alice] Successful referrals: 0\n", type("Alice /referral"));
        assertEquals("[ReferralX] Only players can use this command.\n", type("referral"));
    }

    @Test
    void referGivesBothRewardsAtOnce() throws Exception {
        start();
        // The code is lower-cased here, so this test also checks that codes are matched without
        // regard to case.
        String said = type("join Bob", "Bob /refer " + code("Alice").toLowerCase());
        // The referred player's reward command runs before the referrer's.
        assertEquals("[console] give Bob diamond 1\n[console] give Alice diamond 2\n[Bob] [ReferralX] Referral accepted!\n"
                + "[Alice] Bob joined with your referral code!\n", said);
    }

    @Test
    void referRefusesEachBrokenRule() throws Exception {
        start("maxReferralsPerPlayer", 1);
        String alice = code("Alice");
        type("join Bob", "Bob /refer " + alice);
        String bob = code("Bob");
        String carol = code("Carol");
        assertTrue(type("Bob /refer " + carol).contains("You have already been referred."));
        // The default of -1 tells a missing key from a stored 0. A refused referral must leave
        // Carol's count at 0.
        assertEquals(0, YamlConfiguration.loadConfiguration(dataFile()).getInt(uuid("Carol") + ".referralsMade", -1));
        assertTrue(type("Carol /refer").contains("Usage: /refer <code>"));
        assertTrue(type("Carol /refer NO-CODE").contains("That referral code does not exist."));
        assertTrue(type("Carol /refer " + carol).contains("You cannot use your own referral code."));
        // Bob was referred by Alice, so Alice may not use Bob's code.
        assertTrue(type("Alice /refer " + bob).contains("You cannot refer the player who referred you."));
        assertTrue(type("Carol /refer " + alice).contains("That player has reached the most referrals allowed."));
        assertTrue(type("refer " + alice).contains("Only players can use this command."));
    }

    @Test
    void ipCheckRefusesTheReferrersAddressOnlineAndStored() throws Exception {
        start("enableIPCheck", true);
        String alice = code("Alice 127.0.0.5");
        assertTrue(type("join Bob 127.0.0.5", "Bob /refer " + alice).contains("from your own address"));
        // With Alice offline, the check must use the address stored for her.
        type("quit Alice");
        assertTrue(type("join Carol 127.0.0.5", "Carol /refer " + alice).contains("from your own address"));
        assertTrue(type("join Dave 127.0.0.6", "Dave /refer " + alice).contains("Referral accepted!"));
    }

    @Test
    void delayedRewardsComeOnceThePlayTimeHasPassed() throws Exception {
        start("requiredPlayTimeHours", 2);
        String said = type("join Bob", "Bob /refer " + code("Alice"));
        assertTrue(said.endsWith("[Bob] [ReferralX] Referral accepted!\n[Bob] Rewards are given after 2 hour(s) of play.\n"
                + "[Alice] Bob joined with your referral code!\n[Alice] Rewards are given after 2 hour(s) of play.\n"), said);
        // At 20 ticks a second, 1200 ticks are one minute. Running 1201 ticks covers a full minute
        // and one more tick.
        assertFalse(ticks(1201).contains("give"));
        // Stop saves the data, so the edit below has to come after it. An edit made earlier would
        // be overwritten on disable.
        type("stop");
        FileConfiguration data = YamlConfiguration.loadConfiguration(dataFile());
        // Two hours is 7 200 000 ms. Moving firstJoin back by that much makes Bob's play time
        // count as passed without waiting.
        data.set(uuid("Bob") + ".firstJoin", System.currentTimeMillis() - 2 * 3600_000);
        data.save(dataFile());
        start("requiredPlayTimeHours", 2);
        type("join Alice");
        // With only Alice online nothing is given, because the rewards wait for Bob.
        assertFalse(ticks(1).contains("give"));
        type("join Bob");
        assertEquals("[console] give Bob diamond 1\n[console] give Alice diamond 2\n[Bob] [ReferralX] You received your referral rewards!\n"
                + "[Alice] Bob joined with your referral code!\n", ticks(1200));
        // A second minute gives nothing, so the delayed rewards come only once.
        assertFalse(ticks(1200).contains("give"));
    }

    @Test
    void milestoneIsGivenOnce() throws Exception {
        start("milestones.referralCounts", List.of(1), "milestoneRewards.1", EMERALD);
        String alice = code("Alice");
        String said = type("join Bob", "Bob /refer " + alice);
        assertTrue(said.endsWith("[console] give Alice emerald 1\n[Alice] You reached 1 referrals!\n"), said);
        // Carol's referral takes Alice to 2, and no milestone is set for 2.
        assertFalse(type("join Carol", "Carol /refer " + alice).contains("emerald"));
    }

    @Test
    void offlineReferrersRewardsWaitUntilTheyJoin() throws Exception {
        start("milestones.referralCounts", List.of(1), "milestoneRewards.1", EMERALD);
        String alice = code("Alice");
        // Alice quits before Bob refers, so her rewards are stored as pending instead of being
        // run.
        type("quit Alice", "join Bob", "Bob /refer " + alice);
        FileConfiguration data = YamlConfiguration.loadConfiguration(dataFile());
        assertEquals(List.of("give Alice diamond 2", "give Alice emerald 1"), data.getStringList(uuid("Alice") + ".pendingRewards"));
        assertTrue(data.contains(uuid("Bob") + ".firstJoin"));
        type("join Alice");
        // Pending rewards come on the 20th tick after join, one second at 20 ticks a second.
        assertEquals("", ticks(19));
        assertEquals("[console] give Alice diamond 2\n[console] give Alice emerald 1\n"
                + "[Alice] [ReferralX] You received your referral rewards!\n", ticks(1));
        assertFalse(YamlConfiguration.loadConfiguration(dataFile()).contains(uuid("Alice") + ".pendingRewards"));
    }

    @Test
    void topListsReferrersMostFirstWithMedals() throws Exception {
        start();
        assertEquals("--- Top referrers ---\nNo referrals yet.\n", type("referraltop"));
        String alice = code("Alice");
        String dave = code("Dave");
        type("join Bob", "Bob /refer " + dave, "join Carol", "Carol /refer " + dave, "join Eve", "Eve /refer " + alice);
        // Dave has 2 referrals and Alice 1, so Dave comes first.
        assertEquals("--- Top referrers ---\n\uD83E\uDD47 #1 Dave - 2\n\uD83E\uDD48 #2 Alice - 1\n", type("referraltop"));
    }

    @Test
    void adminNeedsPermissionAndShowsHelp() throws Exception {
        start();
        assertEquals("[Alice] [ReferralX] You do not have permission to do that.\n", type("join Alice", "Alice /referraladmin stats"));
        String help = type("referraladmin");
        assertTrue(help.startsWith("--- ReferralX admin ---\n/referraladmin reset <player>"), help);
        // An unknown subcommand, and info without a player name, both print the same help.
        assertEquals(help, type("referraladmin nonsense"));
        assertEquals(help, type("referraladmin info"));
    }

    @Test
    void resetRemovesAnOnlinePlayersData() throws Exception {
        start();
        code("Alice");
        // The lower-case name still finds the online player Alice.
        assertEquals("[ReferralX] Referral data of Alice reset.\n", type("referraladmin reset alice"));
        assertFalse(YamlConfiguration.loadConfiguration(dataFile()).contains(uuid("Alice")));
        assertEquals("[ReferralX] That player is not online.\n", type("referraladmin reset Nobody"));
    }

    @Test
    void infoShowsAPlayersReferralData() throws Exception {
        start();
        type("join Bob", "Bob /refer " + code("Alice"));
        // Bob never ran /referral, so he has no code.
        assertEquals("--- Bob ---\nCode: None\nReferrals made: 0\nReferred: true\nReferred by: Alice\nPending rewards: false\n",
                type("referraladmin info Bob"));
    }

    @Test
    void giveAwardsRunsAndClearsPendingRewards() throws Exception {
        start();
        String alice = code("Alice");
        // No tick runs after Alice rejoins, so the 20-tick delivery has not happened yet and her
        // rewards are still pending.
        type("quit Alice", "join Bob", "Bob /refer " + alice, "join Alice");
        assertEquals("[console] give Alice diamond 2\n[ReferralX] Gave Alice the pending rewards.\n", type("referraladmin giveawards Alice"));
        assertEquals("[ReferralX] Alice has no pending rewards.\n", type("referraladmin giveawards Alice"));
    }

    @Test
    void reloadReadsTheConfigAgain() throws Exception {
        start();
        assertEquals("[ReferralX] Configuration reloaded.\n", type("referraladmin reload"));
        Path config = dir.toPath().resolve("plugins/ReferralX/config.yml");
        // Changing the message in the file proves that reload reads config.yml from disk again.
        Files.writeString(config, Files.readString(config).replace("Configuration reloaded.", "Read again."));
        assertEquals("[ReferralX] Read again.\n", type("referraladmin reload"));
    }

    @Test
    void statsCountsPlayersCodesAndReferrals() throws Exception {
        start();
        type("join Bob", "Bob /refer " + code("Alice"), "join Carol");
        // Carol only joined and still counts as a player, which makes 3. One referral over one
        // code gives an average of 1.
        assertEquals("--- Referral stats ---\nPlayers: 3\nPlayers with codes: 1\nTotal referrals: 1\nAverage referrals per code: 1\n",
                type("referraladmin stats"));
    }
}
