package bradezo.snowman.dress.util;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import bradezo.snowman.dress.R;

public abstract class BaseAdActivity extends AppCompatActivity {
    private final List<String> methodNames = new ArrayList<>();
    private CallbackAdapter adapter;

    /**
     * Records the name of the calling method and notifies the adapter about the new entry
     * so it can be displayed in the UI.
     */
    protected void recordCallback() {
        // Obtain the name of the calling method
        String methodName = new Throwable().getStackTrace()[1].getMethodName();
        // Frame 1 is the direct caller of this method, so call it straight from the callback
        // method, or a helper's name gets recorded. setupRecyclerView must run first, since
        // adapter is null until then.
        methodNames.add(methodName);
        // Notify the adapter about the new item
        adapter.notifyItemInserted(methodNames.size() - 1);
    }

    /**
     * Must run after the layout holding callbacks_recycler_view is set as the content view.
     */
    protected void setupRecyclerView() {
        // Connect the adapter with the data set. Changes in the data set are reported
        // in recordCallback() by calling adapter.notifyItemInserted()
        adapter = new CallbackAdapter(methodNames, this);
        // Create the layout manager
        LinearLayoutManager manager = new LinearLayoutManager(this);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, manager.getOrientation());
        // Add layout and adapter to the view
        RecyclerView recyclerView =  findViewById(R.id.callbacks_recycler_view);
        // The view's size does not depend on adapter contents, so inserts do not force a full
        // re-layout.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(manager);
        // Add the decoration to the recycler view
        recyclerView.addItemDecoration(dividerItemDecoration);
    }
}
