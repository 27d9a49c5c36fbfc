// Stand-in for ijkplayer's example AndroidMediaController (tv.danmaku.ijk.media.example), which no
// registry serves: the app only declares a field of this type.
package tv.danmaku.ijk.media.example.widget.media;

public class AndroidMediaController {
}
