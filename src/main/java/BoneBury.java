public class BoneBury extends Script {
  public BoneBury(mudclient mudclient) {
    super(mudclient);
  }


  public String[] getCommands() {
    return new String[] {"bones"};
  }

  public void start(String command, String params) {
    while (Running()) {
      // Sleeps only above 95 fatigue and only when not already asleep, so item 1263 is not used
      // again mid-sleep.
      if (Fatigue() > 95 && !Sleeping()) {
        DisplayMessage("@gre@SBoT: @whi@Sleeping", 3);
        Use(FindInv(1263));
        Wait(5000);
      }
      while (GetNearestItem(20) != null && InvCount() < 30) {
        int[] Bones = GetNearestItem(20);
        TakeItem(Bones[0], Bones[1], 20);
        Wait(1000);
      }
      // Uses item 20 while one is held, until at most two items remain or the script is stopped.
      while (Running() && InvCount() > 2 && FindInv(20) != -1) {
        Use(FindInv(20));
        Wait(1000);
      }
    }
    DisplayMessage("@red@STOPPED", 3);
  }
}
