import org.junit.Test;
public class DebugTest
{
	@Test
	public void watch()
	{
		RaidenCanvas c = Phone.start();
		Phone.waitFor(() -> Phone.state() == 8, 30000);
		Phone.press(Phone.RIGHT_SOFT); Phone.waitFor(() -> Phone.state() == 7, 5000); Phone.press(53);
		for (int i = 0; i < 300; i++)
		{
			int[] e = (int[]) Phone.value("enemies");
			StringBuilder sb = new StringBuilder();
			for (int s = 105; s >= 0; s -= 3)
				if (e[s] != 0)
					sb.append(" [" + s + " t" + (e[s] & 0x3f) + " x" + (((e[s + 1] & 0x3ff) - 320) >> 2) + " y" + (((e[s + 1] >> 16 & 0x3ff) - 320) >> 2) + "]");
			System.out.println("st" + Phone.state() + " lives " + Phone.get("lives") + " score " + Phone.get("score") + " px " + Phone.get("playerX") + "," + Phone.get("playerY") + " rt " + Phone.get("reloadTimeout") + " hc " + Phone.get("hitCount") + " items " + Phone.get("item") + " to " + Phone.get("timeout") + " lvl " + Phone.get("level") + " sound " + Phone.get("currentSound") + " row " + Phone.get("mapRow") + sb);
			Phone.set("lives", 3); Phone.sleep(200);
		}
	}
}
