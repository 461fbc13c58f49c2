/*
 * Maps a preset number to a fixed width, height, frame interval and bitrate. setPreset accepts 1
 * to 5; for example, 3 gives 176x144 with interval 125 and bitrate 30000. Any other number zeroes
 * all four values and returns false, while the number itself is still stored.
 */
package melmerix;

public final class ResolutionPreset
{
    int preset;
    int width;
    int height;
    int frameInterval;
    int bitrate;

    public ResolutionPreset()
    {
        this.preset = 0;
        this.width = 0;
        this.height = 0;
        this.frameInterval = 0;
        this.bitrate = 0;
    }

    final boolean setPreset(int preset)
    {
      boolean flag = true;
      this.preset = preset;
      switch (this.preset) {
      case 1:
        this.width = 160;
        this.height = 120;
        this.frameInterval = 500;
        this.bitrate = 10000;
        break;
      case 2:
        this.width = 176;
        this.height = 144;
        this.frameInterval = 240;
        this.bitrate = 20000;
        break;
      case 3:
        this.width = 176;
        this.height = 144;
        this.frameInterval = 125;
        this.bitrate = 30000;
        break;
      case 4:
        this.width = 176;
        this.height = 144;
        this.frameInterval = 67;
        this.bitrate = 40000;
        break;
      case 5:
        this.width = 320;
        this.height = 240;
        this.frameInterval = 67;
        this.bitrate = 100000;
        break;
      // Zeroing here stops an earlier preset's values from surviving a rejected call.
      default:
        this.width = 0;
        this.height = 0;
        this.frameInterval = 0;
        this.bitrate = 0;
        flag = false;
      }

      return flag;
    }
}
