/*
 * Integration tests that copy the built target/Gilde.jar into a temporary plugins folder, start
 * org.bukkit.Server on it and drive it line by line as its console would, through join, quit, op,
 * move, wait, chat and slash commands. Every player message and server print goes to System.out,
 * which each test redirects into one buffer, so the assertions are substring checks on that text
 * and on the config.yml the plug-in writes. run clears the buffer before feeding a batch, so each
 * check sees only that batch's output, and guild builds the common starting state of most tests.
 * Two tests reach past the console: one reads private fields by reflection, and one rebuilds the
 * Server on an edited config.
 */
package de.qualerel.gilde;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the stand-in server with target/Gilde.jar in its plugins/ folder, as its console does. */
class GildeIT {
	/**
	 * Expected at the start of most plug-in replies, and checked against the Prefix line of
	 * config.yml in the first test.
	 */
	static final String P = "§8[§cGilde§8]§c";
	/**
	 * The text the server sends back whenever the plug-in's onCommand returns false, so expecting
	 * it means the command was refused that way.
	 */
	static final String USAGE = "/gilde [create|invite|accept|deny|info|kick|leave|close|home|sethome|color|colorlist|rank]";
	/**
	 * JUnit gives each test a new empty folder, so configs and guilds never carry over between
	 * tests.
	 */
	@TempDir
	Path dir;
	/**
	 * Rebuilt for every test; one test replaces it with a second Server on the same folder so that
	 * a changed config is read.
	 */
	Server server;
	/**
	 * Collects everything printed while System.out points at it; run resets it before each batch.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * The real standard output, captured when the test instance is built so that restoreConsole
	 * can put it back.
	 */
	final PrintStream console = System.out;

	@BeforeEach
	void start() throws Exception {
		Files.createDirectories(dir.resolve("plugins"));
		// Files.copy throws when the jar has not been built yet, so packaging must come before
		// these tests.
		Files.copy(Path.of("target/Gilde.jar"), dir.resolve("plugins/Gilde.jar"));
		// Redirected before the Server is built, so the lines printed while the plug-in enables
		// land in out; autoflush makes every println visible at once.
		System.setOut(new PrintStream(out, true, UTF_8));
		// Constructing the Server loads and enables every jar in plugins/ and makes it the
		// instance that Bukkit's static methods answer for.
		server = new Server(dir.toFile());
	}

	@AfterEach
	void restoreConsole() {
		// Without this, later tests in the same JVM would keep printing into this test's buffer.
		System.setOut(console);
	}

	/** Feeds the console lines and returns what was printed since the last call. */
	String run(String lines) {
		// Cleared first, so startup output and earlier batches can never satisfy a later has call.
		out.reset();
		// Each line of the text is one console line for Server.handle, in order, so one multi-line
		// string replays a whole scenario.
		lines.lines().forEach(server::handle);
		return out.toString(UTF_8);
	}

	static void has(String output, String... expected) {
		// The appended newline makes a match end where the expected text ends, so a longer line
		// that merely starts with it does not count; a failure shows the whole output.
		for (String line : expected) assertTrue(output.contains(line + "\n"), () -> "missing: " + line + "\nin:\n" + output);
	}

	String config() throws Exception {
		// Reads what the plug-in last saved, so a test calls it only after the commands whose
		// effect it checks.
		return Files.readString(dir.resolve("plugins/Gilde/config.yml"));
	}

	/** Alice founds Ritter, Bob joins it, Carl stays outside. */
	String guild() {
		// All three join first because invites and accepts act on online players; Bob's accept is
		// what makes him a member.
		return run("join Alice\njoin Bob\njoin Carl\nAlice /gilde create Ritter\nAlice /gilde invite Bob\nBob /gilde accept");
	}

	@Test
	void startWritesEveryDefaultAndStops() throws Exception {
		// Read from out directly, not through run, because the enable line was printed in start
		// and run would clear it.
		has(out.toString(UTF_8), "[Gilde] Aktiviert!");
		String config = config();
		// These header lines come from the plug-in's config header option, each line prefixed with
		// "# " by FileConfiguration.save.
		assertTrue(config.startsWith("# Gilde Version 1.6\n# Schreibe anstatt '&' das '§' - Zeichen fuer die Farbcodes!\n"), config);
		has(config, "  Aktivieren: true", "  DevInfos: true", "  Prefix: " + P, "  KeinePermission: ' §cKeine Permission dafuer!'",
				"    Gildenname-Groesse: 15", "    GildenchatPrefix: §8[§cGilde§8]§6", "    GildenchatSymbol: '*'");
		// read in the constructor on this first start: prefix, the name length and the chat symbol
		has(run("join Alice\nAlice *hallo\nAlice /gilde create Fuenfzehn_lang"), "[Alice] " + P + " §cDu bist in keiner Gilde.",
				"[Alice] " + P + " §cDu hast die Gilde §6'Fuenfzehn_lang' §cgegruendet.");
		// stop calls onDisable on every plug-in, which prints the line checked next.
		server.stop();
		has(out.toString(UTF_8), "[Gilde] Deaktiviert!");
	}

	@Test
	void helpShowsTheColourLinesToTheOwnerOnly() {
		guild();
		String help = run("Alice /gilde\nBob /gilde");
		has(help, "[Alice] §c/gilde color §6Farbe des Gildennamens aendern.", "[Alice] §c/gilde colorlist §6Liste der moeglichen Farben.",
				"[Bob] §c/gilde create §6Gilde gruenden.", "[Bob] §c* §6vor dem Text fuer den Gilden-Chat.");
		assertFalse(help.contains("[Bob] §c/gilde color"), help);
	}

	@Test
	void colorlist() {
		has(run("join Alice\nAlice /gilde colorlist"), "[Alice] $0 fuer die Farbe §0SCHWARZ", "[Alice] $f fuer die Farbe §fWEISS");
	}

	@Test
	void usageHints() {
		guild();
		// Seven incomplete commands in one batch; has only checks that each hint line appears
		// somewhere, not which command produced it or in what order.
		String hints = run("Alice /gilde create\nAlice /gilde invite\nAlice /gilde kick\nAlice /gilde rank\nAlice /gilde rank Bob\nAlice /gilde color\nBob /gilde color");
		has(hints, "[Alice] " + P + " §cKorrekte Verwendung: §6/Gilde create [Name]", "[Alice] " + P + " §cKorrekte Verwendung: §6/Gilde invite [Name]",
				"[Alice] " + P + " §cKorrekte Verwendung: §6/Gilde kick [Name]", "[Alice] " + P + " §cKortrekte Verwendung: §6/Gilde rank [Name] [Rang]",
				"[Alice] " + P + " §cKorrekte Verwendung: §6/Gilde rank [Name] [Rang]", "[Alice] " + P + " §cR§nge:§6 [Lehrling/Novize/Ratsmitglied/Gildenmeister]",
				"[Alice] " + P + " §cKorrekte Verwendung: §6/Gilde color [Farbcode] (zb. $c fuer §cRot§6)");
		// Bob is not the owner, so he must not get the colour hint; colorIsSetByTheOwnerOnly shows
		// he gets USAGE instead.
		assertFalse(hints.contains("[Bob] " + P + " §cKorrekte Verwendung: §6/Gilde color"), hints);
	}

	@Test
	void createAndItsRefusals() throws Exception {
		// Sechzehn_Zeichen has 16 characters, one over the Gildenname-Groesse of 15, while the
		// 14-character Fuenfzehn_lang in the first test is accepted.
		String created = run("join Alice\njoin Bob\nAlice /gilde create Ritter\nBob /gilde create Sechzehn_Zeichen\nBob /gilde create Ritter\nBob /gilde create Rit.ter\nAlice /gilde create Andere");
		has(created, "[Alice] " + P + " §cDu hast die Gilde §6'Ritter' §cgegruendet.", "[Bob] " + P + " §cDer Gilden-Name ist zu lang.",
				"[Bob] " + P + " §cDiese Gilde existiert bereits.", "[Bob] " + P + " §cDer Gilden-Name ist ungueltig.",
				"[Alice] " + P + " §cDu bist bereits in einer Gilde.");
		// The guild's owner, colour and member list, and each member's guild and rank, all end up
		// in config.yml.
		has(config(), "  Ritter:", "    Besitzer: Alice", "    Farbe: §c", "    - Alice", "    Gilde: Ritter", "    Rang: §8[§cGildenmeister§8]");
	}

	@Test
	void inviteAndItsRefusals() {
		// Dora founds a second guild so that inviting a member of another guild can be refused.
		run("join Alice\njoin Bob\njoin Carl\njoin Dora\nAlice /gilde create Ritter\nDora /gilde create Drachen");
		has(run("Alice /gilde invite Bob"), "[Alice] " + P + " Du hast §6Bob §cin deine Gilde eingeladen.", "[Bob]  §cDu wurdest in die Gilde §6Ritter §ceingeladen.",
				"[Bob]  §cUm anzunehmen, schreibe §6/gilde accept .");
		// Bob is invited twice, Otto never joined, Dora already has a guild, Carl has none, and
		// Bob, once a member, is not the owner; each case expects its own refusal.
		has(run("Alice /gilde invite Bob\nAlice /gilde invite Otto\nAlice /gilde invite Dora\nCarl /gilde invite Bob\nBob /gilde accept\nBob /gilde invite Carl"),
				"[Alice] " + P + " §cDieser Spieler wurde bereits von jemandem eingeladen.", "[Alice] " + P + " §cDieser Spieler ist nicht online.",
				"[Alice] " + P + " §cDieser Spieler ist bereits in einer Gilde.", "[Carl] " + P + " §cDu bist in keiner Gilde.",
				"[Bob] " + P + " §cDu bist nicht der Besitzer der Gilde.");
	}

	@Test
	void acceptTellsEveryMemberAndStopsAtThirty() throws Exception {
		has(guild(), "[Alice] " + P + " §6Bob §cist der Gilde beigetreten.", "[Bob] " + P + " §6Bob §cist der Gilde beigetreten.");
		has(config(), "    - Bob", "    Rang: §8[§2Lehrling§8]");
		// Carl was never invited, so his accept finds nothing to take.
		has(run("Carl /gilde accept"), "[Carl] " + P + " §cDu wurdest von niemandem eingeladen.");
		StringBuilder members = new StringBuilder();
		// P3 to P30 are 28 players; with Alice and Bob the guild reaches 30 members, so Carl's
		// accept after that is refused as full.
		for (int i = 3; i <= 30; i++) members.append("join P" + i + "\nAlice /gilde invite P" + i + "\nP" + i + " /gilde accept\n");
		has(run(members + "Alice /gilde invite Carl\nCarl /gilde accept"), "[P30] " + P + " §6P30 §cist der Gilde beigetreten.",
				"[Carl] " + P + " §cDiese Gilde ist §berf§llt.");
	}

	@Test
	void denyDropsTheInviteAndTellsTheInviter() {
		// The accept after deny shows that the invite was removed, not merely answered.
		has(run("join Alice\njoin Bob\nAlice /gilde create Ritter\nAlice /gilde invite Bob\nBob /gilde deny\nBob /gilde accept"),
				"[Bob] " + P + " §cDu hast die Einladung abgelehnt.", "[Alice] " + P + "§6Bob §chat die Einladung abgelehnt.",
				"[Bob] " + P + " §cDu wurdest von niemandem eingeladen.");
	}

	@Test
	void infoListsOnlineMembersInGoldAndOfflineInRed() {
		guild();
		has(run("Alice /gilde info"), "[Alice] §6§l§8[]§6===== §cGilde: §cRitter §6=====§l§8[]", "[Alice] §6- Alice", "[Alice] §6- Bob");
		// Bob is still listed after he quits, since membership lives in config.yml, only with his
		// line in the other colour.
		has(run("quit Bob\nAlice /gilde info\nCarl /gilde info"), "[Alice] §c- Bob", "[Carl] " + P + " §cDu bist in keiner Gilde.");
	}

	@Test
	void kickRemovesAnOnlineMember() throws Exception {
		guild();
		// Four refusals: a non-owner kicks, the target is outside the guild, the owner kicks
		// himself, and Otto never joined.
		has(run("Bob /gilde kick Alice\nAlice /gilde kick Carl\nAlice /gilde kick Alice\nAlice /gilde kick Otto"), "[Bob] " + P + " §cDu musst der Besitzer sein.",
				"[Alice] " + P + " §cDieser Spieler ist nicht in deiner Gilde.", "[Alice] " + P + " §cDu kannst dich nicht selber rauswerfen!",
				"[Alice] " + P + " §cDieser Spieler ist nicht Online!.");
		has(run("Alice /gilde kick Bob"), "[Alice] " + P + " §6Bob §cwurde aus der Gilde gekickt.", "[Bob] " + P + " §cDu wurdest aus der Gilde gekickt.");
		// A removed player's entry stays as an empty map while his name leaves the member list.
		has(config(), "  Bob: {}");
		assertFalse(config().contains("- Bob"));
	}

	@Test
	void leaveByAMemberAndByTheOwner() throws Exception {
		guild();
		// The owner's leave is refused with a pointer to /Gilde close.
		has(run("Bob /gilde leave\nAlice /gilde leave"), "[Alice] " + P + "§6Bob §chat die Gilde verlassen.", "[Bob] " + P + "§6Bob §chat die Gilde verlassen.",
				"[Alice] " + P + " §cNutze dazu §6/Gilde close.");
		has(config(), "  Bob: {}");
		assertFalse(config().contains("- Bob"));
	}

	@Test
	void closeDeletesTheGuildAndItsMembers() throws Exception {
		guild();
		has(run("Bob /gilde close"), "[Bob] " + P + " §cDu bist nicht der Besitzer der Gilde.");
		has(run("Alice /gilde close"), "[Alice] " + P + " §cDie Gilde wurde geschlossen.", "[Bob] " + P + " §cDie Gilde wurde geschlossen.");
		// No trace of the name is left in config.yml, so close drops the guild and its members'
		// entries alike.
		assertFalse(config().contains("Ritter"));
	}

	@Test
	void sethomeStoresThePosition() throws Exception {
		guild();
		has(run("move Alice 10.5 70 -3\nBob /gilde sethome\nAlice /gilde sethome"), "[Bob] " + P + " §cDu bist nicht der Besitzer der Gilde.",
				"[Alice] " + P + " §cDu hast das Heim gesetzt.");
		// Yaw and pitch keep the player's own values, which start at 0 in Player, and the world is
		// stored by its name.
		has(config(), "      X: 10.5", "      Y: 70.0", "      Z: -3.0", "      Yaw: 0.0", "      Pitch: 0.0", "      World: world");
	}

	@Test
	void homeTeleportsAfterSixtyTicks() {
		guild();
		has(run("Alice /gilde home\nCarl /gilde home"), "[Alice] " + P + " §cDein Gilde hat noch kein Heim.", "[Carl] " + P + " §cDu bist in keiner Gilde.");
		// The home is set at 10 70 10 and Alice steps away, so a teleport shows up as a change of
		// position.
		run("move Alice 10 70 10\nAlice /gilde sethome\nmove Alice 0 64 0");
		// The second home while waiting is refused, and after 59 of the 60 ticks nothing has
		// happened yet.
		String waiting = run("Alice /gilde home\nAlice /gilde home\nwait 59");
		has(waiting, "[Alice] " + P + " §cTeleportiere gleich... Bewege dich nicht.", "[Alice] " + P + " §cDu teleportierst dich bereits.");
		assertFalse(waiting.contains("erfolgreich"), waiting);
		// The 60th tick runs the teleport, which Player prints as its new position.
		has(run("wait 1"), "* Alice is at world 10.0 70.0 10.0", "[Alice] " + P + " §cTeleportation erfolgreich.");
	}

	@Test
	void eachWaitingPlayerIsTeleportedOrCancelledAlone() {
		guild();
		run("move Alice 10 70 10\nAlice /gilde sethome\nmove Alice 0 64 0");
		// Alice steps 0.5 and is cancelled while Bob's 0.1 step still lets him teleport, so the
		// move check is made per player and a 0.1 step does not cancel.
		String stepped = run("Alice /gilde home\nBob /gilde home\nmove Alice 0.5 64 0\nmove Bob 0 64 0.1\nwait 60");
		has(stepped, "[Alice] " + P + " §cTeleportation abgebrochen.", "[Bob] " + P + " §cTeleportation erfolgreich.");
		assertFalse(stepped.contains("[Alice] " + P + " §cTeleportation erfolgreich."), stepped);
		// Bob is walked back from the home, then both wait together and both arrive, so Alice's
		// earlier cancel left nothing behind.
		has(run("move Bob 0 64 0\nAlice /gilde home\nBob /gilde home\nwait 60"), "* Alice is at world 10.0 70.0 10.0", "* Bob is at world 10.0 70.0 10.0",
				"[Alice] " + P + " §cTeleportation erfolgreich.", "[Bob] " + P + " §cTeleportation erfolgreich.");
	}

	@Test
	void colorIsSetByTheOwnerOnly() throws Exception {
		guild();
		// $z is not a colour and gets the generic usage, as does Bob's attempt, so onCommand
		// returned false for both.
		has(run("Alice /gilde color $a\nAlice /gilde color $z\nBob /gilde color $b"), "[Alice] §6Die Gilde hat nun die Farbe §aHELLGRUEN", "[Alice] " + USAGE, "[Bob] " + USAGE);
		has(config(), "    Farbe: §a");
	}

	@Test
	void rankIsSetByTheOwnerForAMember() throws Exception {
		guild();
		has(run("Alice /gilde rank Bob Ratsmitglied"), "[Alice] " + P + " §6Bob §cwurde befoerdert.", "[Bob] " + P + " §cDu wurdest befoerdert.");
		has(config(), "    Rang: §8[§9Ratsmitglied§8]");
		// Koenig is not a rank, Bob is not the owner, Carl is outside the guild and Otto is not
		// online; one of these also gets the generic usage.
		has(run("Alice /gilde rank Bob Koenig\nBob /gilde rank Alice Novize\nAlice /gilde rank Carl Novize\nAlice /gilde rank Otto Novize"),
				"[Alice] " + P + " §cDiesen Rang gibt es nicht!", "[Alice] " + USAGE, "[Bob] " + P + " §cDu musst der Gruender der Gilde sein.",
				"[Alice] " + P + " §cDieser Spieler ist nicht in deiner Gilde.", "[Alice] " + P + " §cDieser Spieler ist nicht Online.");
	}

	@Test
	void publicChatCarriesTheGuildTag() {
		guild();
		// Carl sees Alice's line with her guild tag in the new colour, while Alice sees Carl, who
		// has no guild, in the server's default format.
		has(run("Alice /gilde color $a\nAlice hallo\nCarl hi"), "[Carl] §8[§aRitter§8]§6 Alice: §challo", "[Alice] <Carl> hi");
	}

	@Test
	void guildChatReachesTheOnlineMembersOnly() {
		guild();
		// Dora is online but in another guild, so she must not receive Ritter's chat.
		String chat = run("join Dora\nDora /gilde create Drachen\nBob *hallo\nCarl *hi");
		String line = "§8[§cRitter§8] §8[§2Lehrling§8]§6 *Bob: §challo";
		has(chat, "[Alice] " + line, "[Bob] " + line, "[Carl] " + P + " §cDu bist in keiner Gilde.");
		// No line may contain the raw *hallo, which shows the message never went out as public
		// chat.
		assertFalse(chat.contains("[Carl] " + line) || chat.contains("[Dora] " + line) || chat.contains("*hallo"), chat);
	}

	@Test
	void joinMessageForPlayersThatAreNotOp() {
		// Olga is made op before she joins; ops are kept by name, also for players not yet online.
		String joined = run("op Olga\njoin Olga\njoin Bob");
		has(joined, "[Bob] " + P + " §c§oDer Server benutzt [Gilde] von MusterAutor");
		assertFalse(joined.contains("[Olga]"), joined);
	}

	@Test
	void quitDropsThePendingInvite() throws Exception {
		run("join Alice\njoin Bob\nAlice /gilde create Ritter\nAlice /gilde invite Bob\nquit Bob");
		// No command shows pending invites, so the test reads Server's private plugins list and
		// the plug-in's invites map by reflection; renaming either field breaks it.
		Field plugins = Server.class.getDeclaredField("plugins");
		plugins.setAccessible(true);
		// Index 0 is the only plug-in loaded, Gilde.jar.
		Object main = ((List<?>) plugins.get(server)).get(0);
		Field invites = main.getClass().getDeclaredField("invites");
		invites.setAccessible(true);
		assertTrue(((Map<?, ?>) invites.get(main)).isEmpty());
	}

	@Test
	void consoleCommandIsRefusedWithTheUsage() throws Exception {
		has(run("/gilde create Ritter"), USAGE);
		// also when the plug-in is deactivated, which then refuses players too
		Files.writeString(dir.resolve("plugins/Gilde/config.yml"), config().replace("Aktivieren: true", "Aktivieren: false"));
		// The new Server also replaces the one that Bukkit's static calls return.
		server = new Server(dir.toFile());
		has(run("/gilde create Ritter\njoin Alice\nAlice /gilde create Ritter"), USAGE, "[Alice] " + USAGE);
		// The refused create saved nothing.
		assertFalse(config().contains("Ritter"));
	}
}
