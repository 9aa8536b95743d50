/*
 * Persists the logged-in user, contact list and insights list as JSON in three slots of one
 * private app file, joined by a separator string. A single lazily created instance keeps the slots
 * in memory. Getters read the file only while the user slot still holds the placeholder, while
 * every setter rereads the file, replaces one slot and rewrites all three. getUser also caches the
 * parsed user until saveUser or deleteEverything clears it.
 */
package com.p4i.continuousfeedback;

import android.content.Context;
import android.util.Log;

import com.backendless.BackendlessUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.p4i.continuousfeedback.dataObjects.Insights;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TextFileManager {

    private static TextFileManager instance = null;
    public static final String filename = "data.txt";
    /**
     * Always exactly three entries, indexed by USER, CONTACTS and INSIGHTS. A single space marks
     * an empty slot.
     */
    private List<String> data;

    private static final String separatore = "!!!---separatore---!!!";

    private static final int USER = 0;
    private static final int CONTACTS = 1;
    private static final int INSIGHTS = 2;

    private BackendlessUser user;


    private TextFileManager() {
        data = new ArrayList<String>();
        // A space, not an empty string, is used because String.split drops trailing empty pieces.
        // With the placeholder, a file with only the user still splits into three fields.
        data.add(" ");
        data.add(" ");
        data.add(" ");
    }

    /**
     * Not synchronised, so calls are expected to come from one thread.
     */
    public static TextFileManager getInstance() {
        if(instance == null) {
            instance = new TextFileManager();
        }
        return instance;
    }

    public void writeToFile(Context context) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE));
            // The separator is written only between entries. For example, ["{u}", " ", " "] is
            // written as {u} followed by the separator, a space, the separator and a space.
            for(int i=0; i<data.size(); i++) {
                String s = data.get(i);
                outputStreamWriter.write(s);
                if(i != data.size()-1) {
                    outputStreamWriter.write(separatore);
                }
            }
            outputStreamWriter.close();
            Log.i("Write", "File written");
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public void readFromFile(Context context) {

        try {
            InputStream inputStream = context.openFileInput(filename);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    // Gson's default output has no line breaks, so normally the whole file is one
                    // line. Pieces are copied into the slots from index 0, and a slot missing from
                    // the file keeps its in-memory value.
                    String[] split = receiveString.split(separatore);
                    for(int i=0; i<split.length; i++) {
                        data.set(i, split[i]);
                    }
                }

                inputStream.close();
                Log.i("Read", "File read");
            }
        }
        catch (FileNotFoundException e) {
            Log.e("file manager", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("file manager", "Can not read file: " + e.toString());
        }
    }

    public List<BackendlessUser> getContacts(Context context) {
        List<BackendlessUser> listContacts = new ArrayList<BackendlessUser>();
        // The user slot stands for "file not loaded yet", so a blank user slot triggers a reload
        // even when contacts are already in memory.
        if(data.get(USER).equals(" ")) {
            readFromFile(context);
        }
        if (data.get(CONTACTS) != null && !data.get(CONTACTS).equals(" ")) {
            Gson gson = new Gson();
            Type listOfTestObject = new TypeToken<List<BackendlessUser>>(){}.getType();
            // Wrapped in a synchronised list. When nothing is stored, a new empty ArrayList is
            // returned instead, never null.
            listContacts = Collections.synchronizedList((List<BackendlessUser>) gson.fromJson(data.get(CONTACTS), listOfTestObject));
        }
        return listContacts;
    }

    public void setContacts(Context context,List<BackendlessUser> contacts) {
        Gson gson = new Gson();
        Type listOfTestObject = new TypeToken<List<BackendlessUser>>(){}.getType();
        // Reloading first makes the other two slots match the file, so rewriting the whole file
        // changes only the contacts.
        readFromFile(context);
        data.set(CONTACTS, gson.toJson(contacts, listOfTestObject));
        writeToFile(context);
        Log.i("Save contacts", data.get(CONTACTS));
    }

    public List<Insights> getInsights(Context context) {
        List<Insights> listInsights = new ArrayList<Insights>();
        if(data.get(USER).equals(" ")) {
            readFromFile(context);
        }
        if (data.get(INSIGHTS) != null && !data.get(INSIGHTS).equals(" ")) {
            Gson gson = new Gson();
            Type listOfTestObject = new TypeToken<List<Insights>>(){}.getType();
            listInsights = Collections.synchronizedList((List<Insights>) gson.fromJson(data.get(INSIGHTS), listOfTestObject));
        }
        return listInsights;
    }

    public void setInsights(Context context,List<Insights> insights) {
        Gson gson = new Gson();
        Type listOfTestObject = new TypeToken<List<Insights>>(){}.getType();
        readFromFile(context);
        data.set(INSIGHTS, gson.toJson(insights, listOfTestObject));
        writeToFile(context);
        Log.i("Save insights", data.get(INSIGHTS));
    }

    public void setInsightsFiltering(Context context,BackendlessUser user,List<Insights> totalInsights) {
        List<Insights> insights = new ArrayList<Insights>();
        // Keeps an insight when the given user is its sender or its receiver, matched by objectId.
        // The stored list is replaced by the result.
        for(Insights insight : totalInsights) {
            if(insight.getFromUser().getObjectId().equals(user.getObjectId()) || insight.getToUser().getObjectId().equals(user.getObjectId())) {
                insights.add(insight);
            }
        }
        Gson gson = new Gson();
        Type listOfTestObject = new TypeToken<List<Insights>>(){}.getType();
        readFromFile(context);
        data.set(INSIGHTS, gson.toJson(insights, listOfTestObject));
        writeToFile(context);
        Log.i("Save insights", data.get(INSIGHTS));
    }

    public void addInsightsFiltering(Context context,BackendlessUser user,List<Insights> totalInsights) {
        // Starts from the stored insights and appends the matching ones. An insight already
        // present is added again, and nothing removes duplicates.
        List<Insights> insights = getInsights(context);
        for(Insights insight : totalInsights) {
            if(insight.getFromUser().getObjectId().equals(user.getObjectId()) || insight.getToUser().getObjectId().equals(user.getObjectId())) {
                insights.add(insight);
            }
        }
        Gson gson = new Gson();
        Type listOfTestObject = new TypeToken<List<Insights>>(){}.getType();
        readFromFile(context);
        data.set(INSIGHTS, gson.toJson(insights, listOfTestObject));
        writeToFile(context);
        Log.i("Save insights", data.get(INSIGHTS));
    }

    public void saveUser(Context context,BackendlessUser user) {
        Gson gson = new Gson();
        readFromFile(context);
        data.set(USER, gson.toJson(user, BackendlessUser.class));
        // getUser reads the saved user again instead of a user cached before
        this.user = null;
        writeToFile(context);
        Log.i("Save insights", data.get(INSIGHTS));
    }

    public BackendlessUser getUser(Context context) {
        // The parsed user is cached, so later calls skip JSON parsing. null is returned while no
        // user has been saved.
        if(user==null) {
            if (data.get(USER).equals(" ")) {
                readFromFile(context);
            }
            if (data.get(USER) != null && !data.get(USER).equals(" ")) {
                Gson gson = new Gson();
                user = gson.fromJson(data.get(USER), BackendlessUser.class);
            }
        }
        return user;
    }

    public void deleteEverything(Context context) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE));
            // Truncates the file to empty. Once the file is empty, readFromFile reads no lines and
            // leaves the reset slots alone.
            outputStreamWriter.write("");
            outputStreamWriter.close();
            Collections.fill(data, " ");
            user = null;
            Log.i("Delete", "File empty");
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }


}
