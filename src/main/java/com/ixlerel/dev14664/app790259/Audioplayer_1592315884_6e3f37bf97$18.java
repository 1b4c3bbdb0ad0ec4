package com.ixlerel.dev14664.app790259;

/*package-local*/final class Audioplayer_1592315884_6e3f37bf97$18 implements Runnable {
    Audioplayer_1592315884_6e3f37bf97$18(Audioplayer_1592315884_6e3f37bf97 parent, AudioItem listItem) {
        this.parent = parent;
        this.listItem = listItem;
    }

    final Audioplayer_1592315884_6e3f37bf97 parent;
    final AudioItem listItem;

    @Override
    public final void run() {
        // Fallback when no track info is available: shows dialog 2 with only the item's own title
        // and description.
        this.parent.removeDialog(3);
        Audioplayer_1592315884_6e3f37bf97.access$4500(this.parent);
        // Unlike the TrackInfo listener, this calls access$4700 before the fields are set rather
        // than after.
        Audioplayer_1592315884_6e3f37bf97.access$4700(this.parent);
        this.parent.infoTitle = this.listItem.title;
        this.parent.infoArtist = "";
        this.parent.infoAlbum = "";
        this.parent.infoGenre = "";
        this.parent.infoComment = "";
        this.parent.infoDescription = this.listItem.description;
        Audioplayer_1592315884_6e3f37bf97.access$4300(this.parent);
        this.parent.infoUpdated = true;
        this.parent.showDialog(2);
    }
}
