/**
 * Loops while the script runs, but acts only when the player's Y is under 3000 and more than 25 of
 * item 372 are held: it walks to the spot near 604,503, talks to the nearest NPC 369 and picks
 * options 1, 1 and 5, one second apart.
 */
public class GuildFish extends Script {
  public GuildFish(mudclient mudclient) {
    super(mudclient);
  }

  public String[] getCommands() {
    return new String[] { "guildfishing" };
  }

  public void start(String command, String params) {
    CheckFighters(false);
    DisplayMessage("@gre@SBoT: @whi@GuildFisher-ScriptAuthorA", 3);
    while (Running()) {
      if (GetY() < 3000 && InvCount(372) > 25) {
        WalkEmpty(604, 503, 603, 503);
        Wait(7000);

        long time = System.currentTimeMillis();
        TalkToNPC(GetNearestNPC(369));
        // Polls every millisecond for the menu, giving up after 5000 ms; the answers below are
        // sent either way.
        while (System.currentTimeMillis() - time <= 5000 && !QuestMenu()) {
          Wait(1);
        }
        // Step through the NPC's dialogue menu
        Wait(1000);
        Answer(1);
        Wait(1000);
        Answer(1);
        Wait(1000);
        Answer(5);
        Wait(1000);
      }
    }
    DisplayMessage("@gre@SBoT: @whi@Guild Miner - @red@STOPPED", 3);
  }
}
