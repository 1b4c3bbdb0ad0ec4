package com.ixlerel.dev14664.app790259;

/*package-local*/final class Audioplayer_1592315884_6e3f37bf97$17 implements TrackInfoListener {
    Audioplayer_1592315884_6e3f37bf97$17(Audioplayer_1592315884_6e3f37bf97 parent, AudioItem listItem) {
        this.parent = parent;
        this.listItem = listItem;
    }

    final Audioplayer_1592315884_6e3f37bf97 parent;
    final AudioItem listItem;

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        // Closes dialog 3, then fills the info fields from the track metadata and shows dialog 2.
        this.parent.removeDialog(3);
        Audioplayer_1592315884_6e3f37bf97.access$4500(this.parent);
        this.parent.infoTitle = this.listItem.title;
        // With no metadata, artist, album and genre are cleared so values from an earlier item are
        // not shown.
        if (result != null) {
            this.parent.infoArtist = result.artist;
            this.parent.infoAlbum = result.album;
            this.parent.infoGenre = result.genre;
        } else {
            this.parent.infoArtist = "";
            this.parent.infoAlbum = "";
            this.parent.infoGenre = "";
        }
        this.parent.infoComment = "";
        this.parent.infoDescription = this.listItem.description;
        Audioplayer_1592315884_6e3f37bf97.access$4300(this.parent);
        // Set after all fields are filled, so anything that reads the flag sees complete data.
        this.parent.infoUpdated = true;
        Audioplayer_1592315884_6e3f37bf97.access$4700(this.parent);
        this.parent.showDialog(2);
    }
}
