package com.example.pdfreader;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The one database of the app, "document-database". LibraryActivity, NotesActivity and
 * MainActivity also build it themselves under the same name; getDatabase keeps one shared
 * instance for everything else.
 */
@Database(entities = {Document.class, Note.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static volatile AppDatabase instance;
    private static volatile Context instanceContext;

    public abstract DocumentDao documentDao();

    public abstract NoteDao noteDao();

    /**
     * Main-thread queries are allowed, as in LibraryActivity and NotesActivity, because callers
     * such as LibraryActivity.addDocument use this instance on the UI thread. The instance belongs
     * to the application context it was built with; another application context gets a new one.
     */
    public static AppDatabase getDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instanceContext != appContext) {
            synchronized (AppDatabase.class) {
                if (instance == null || instanceContext != appContext) {
                    instance = Room.databaseBuilder(appContext, AppDatabase.class, "document-database")
                            .fallbackToDestructiveMigration()
                            .allowMainThreadQueries()
                            .build();
                    instanceContext = appContext;
                }
            }
        }
        return instance;
    }
}
