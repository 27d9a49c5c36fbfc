// Stand-in for ijkplayer's IjkLibLoader (tv.danmaku.ijk.media.player), which no registry serves:
// the type of the loader argument of IjkMediaPlayer.loadLibrariesOnce.
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
}
