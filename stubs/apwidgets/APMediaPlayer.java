/* Stand-in for the apwidgets library's APMediaPlayer: plays an asset through android.media.MediaPlayer. */
package apwidgets;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

import processing.core.PApplet;

public class APMediaPlayer {
    PApplet applet;
    MediaPlayer player = new MediaPlayer();

    public APMediaPlayer(PApplet applet) { this.applet = applet; }

    public void setMediaFile(String name) {
        try (AssetFileDescriptor fd = applet.getAssets().openFd(name)) {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.prepare();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setLooping(boolean looping) { player.setLooping(looping); }

    public void start() { player.start(); }

    public void release() { player.release(); }
}
