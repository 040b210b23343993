/**
 * Fishes at the object at 589,501 until 30 items are held, then goes through the door at 603,506
 * to NPC 369 and runs its dialogue until no item 372 is left. It then goes back out through the
 * door and walks to 593,502 before the next round.
 */
public class GuildFisher extends Script {
  public GuildFisher(mudclient mudclient) {
    super(mudclient);
  }

  public String[] getCommands() {
    return new String[] { "guildfish" };
  }

  public void start(String command, String params) {
    DisplayMessage("@gre@SBoT: @whi@GuildFisher - ScriptAuthorB", 3);
    while (Running()) {
      while (InvCount() < 30) {
        // Fatigue over 85 triggers item 1263 only when not already asleep, and the 5000 ms wait
        // gives sleep time to begin.
        if (Fatigue() > 85 && !Sleeping()) {
          DisplayMessage("@gre@SBoT: @whi@Sleeping", 3);
          Use(FindInv(1263));
          Wait(5000);
        }
        if (!Sleeping()) {
          AtObject(589, 501);
          Wait(1000);
        }
      }
      Walk(601, 504);
      // Retries while DoorAt reports 1, stepping to the west side, opening, then stepping east
      // through.
      while (DoorAt(603, 506, 3) == 1) {
        Walk(602, 506);
        OpenDoor(603, 506, 3);
        Wait(5000);
        WalkNoWait(603, 505);
        Wait(2000);
      }
      WalkEmpty(602, 502, 605, 505);
      while (InvCount(372) > 0) {
        // Keep talking to the NPC until its dialogue menu opens
        while (!QuestMenu()) {
          long time = System.currentTimeMillis();
          TalkToNPC(GetNearestNPC(369));
          while (System.currentTimeMillis() - time <= 5000 && !QuestMenu()) {
            Wait(1);
          }
        }
        // Each answer waits up to 5000 ms, polling every 10 ms, for the next menu; a timeout here
        // is not retried.
        long time2 = System.currentTimeMillis();
        Answer(1);
        while (!QuestMenu() && (System.currentTimeMillis() - time2 <= 5000)) {
          Wait(10);
        }
        long time3 = System.currentTimeMillis();
        Answer(1);
        while (!QuestMenu() && (System.currentTimeMillis() - time3 <= 5000)) {
          Wait(10);
        }
        Answer(4);
        Wait(2500);
      }
      // Mirrors the way in, opening from the east side and stepping back west.
      while (DoorAt(603, 506, 3) == 1) {
        Walk(604, 506);
        OpenDoor(603, 506, 3);
        Wait(5000);
        WalkNoWait(602, 506);
        Wait(2000);
      }
      Walk(593, 502);
    }
    DisplayMessage("@red@STOPPED", 3);
  }
}
