package com.mivorio.dev601399.app628826;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    /** The context-menu groups a row's long press offers, in order; every item id is the row. */
    private static List<Integer> menuGroups(RecyclerView list, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        list.getChildAt(row).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
            assertEquals(row, menu.getItem(i).getItemId());
        }
        return groups;
    }

    @Test
    public void contextMenuOffersDownloadsOnlyForDownloadableFilesAndPauseStopOnlyForTheCurrentTrack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistBuilder("test", "Test")
                .addTracks(new String[] {"http://127.0.0.1/a.wav", "http://127.0.0.1/live", "track.wav"},
                        new String[] {"File", "Live", "Asset"}, new String[] {"", "", ""},
                        new String[] {"file", "stream", "asset"})
                .build();
        playlist.setCurrentIndex(1);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new AudioListAdapter(activity, position -> { }, (menu, position) -> menu.add(6, position, 0, "Track info"),
                playlist, R.layout.audio_list_row_audio358384));
        activity.setContentView(list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        assertEquals(Arrays.asList(6, 11, 12, 13, 19, 14, 18), menuGroups(list, 0));
        assertEquals(Arrays.asList(6, 14, 16, 17, 18), menuGroups(list, 1));
        assertEquals(Arrays.asList(6, 14, 18), menuGroups(list, 2));
    }
}
