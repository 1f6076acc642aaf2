/*
 * Shows the theme catalogue in a list of names and, when started with a non-empty id extra, opens
 * that one theme as well. Both jobs block on repository suspend calls through await on an IO
 * thread, then post their results to the main thread. There, the themes list and the adapter are
 * refilled together in the same order, so a clicked row's position picks the matching entity.
 */
package com.welrovan.smart.android.settings.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository;
import com.welrovan.smart.android.dytheme.repository.IDyRepository;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;

/**
 * The theme catalogue: the themes of the theme server, stored in the database page by page. Opened
 * with an id (extra "ID", as a push message does) it opens that theme.
 */
public class ThemesActivity extends Activity {
    /**
     * A non-empty value makes onCreate open that theme on top of the catalogue.
     */
    public static final String EXTRA_ID = "ID";
    /**
     * Passed unchanged to the repository lookup and to the detail screen.
     */
    public static final String EXTRA_FROM = "FROM";

    private final IDyRepository<DyThemeEntity> repository = DyThemeRepository.Companion.getInstance();
    private final List<DyThemeEntity> themes = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);
        ListView list = findViewById(R.id.themes_list);
        list.setEmptyView(findViewById(R.id.themes_empty));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // Indexes themes by the adapter's row position, which holds only because loadCatalogue
        // fills both lists from the same items in the same order.
        list.setOnItemClickListener((parent, view, position, id) ->
                ThemeDetailActivity.Companion.start(this, themes.get(position), "Themes"));

        String themeId = getIntent().getStringExtra(EXTRA_ID);
        if (themeId != null && !themeId.isEmpty()) {
            openTheme(themeId, getIntent().getStringExtra(EXTRA_FROM));
        }
        loadCatalogue();
    }

    /** Runs a suspend call of the repository on the calling (background) thread. */
    public static <R> R await(Function1<Continuation<? super R>, Object> call) throws InterruptedException {
        // The lambda hands runBlocking's continuation to the suspend function, so the calling
        // thread waits until that call returns its result; this must not run on the main thread.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.invoke(continuation));
    }

    private void openTheme(String themeId, String from) {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            DyThemeEntity theme = null;
            try {
                // Stays null if the wait is interrupted, which then shows the not-found toast.
                theme = await(c -> repository.getItem(this, themeId, from, c));
            } catch (InterruptedException ignore) {
            }
            // The lambda needs an effectively final copy of the result.
            final DyThemeEntity found = theme;
            // Starting an activity or showing a toast happens on the main thread.
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (found != null) {
                    ThemeDetailActivity.Companion.start(this, found, from);
                } else {
                    Toast.makeText(this, R.string.theme_not_found, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /** Stores the server's newer themes, then lists the stored ones. */
    private void loadCatalogue() {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            final List<DyThemeEntity> items = new ArrayList<>();
            try {
                // The awaits run strictly one after another, because each blocks until its call
                // finishes: time reset, remote page 1, time reset, then the local read.
                await(c -> repository.initLatestTime(this, 0L, c));
                // Progress reports of the load are dropped; the callback only returns Unit.
                await(c -> repository.loadRemoteItems(this, 1, (count, error) -> Unit.INSTANCE, c));
                await(c -> repository.initLatestTime(this, 0L, c));
                // The explicit type argument lets the wildcard list returned by getLocalItems be
                // added to items.
                items.addAll(ThemesActivity.<List<? extends DyThemeEntity>>await(c -> repository.getLocalItems(this, c)));
            } catch (InterruptedException ignore) {
            }
            // The adapter and themes are only changed here on the main thread, so a click never
            // sees one refilled and the other not.
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                themes.clear();
                themes.addAll(items);
                adapter.clear();
                for (DyThemeEntity theme : items) adapter.add(theme.getName());
            });
        });
    }
}
