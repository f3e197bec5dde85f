/*
 * Drives MainActivity under Robolectric the way a player would, then checks the board, labels,
 * visibility and the "Daten" SharedPreferences. Each test builds a fresh activity with starten and
 * acts through tippen, druecken, menue and groesseWaehlen; every action ends by idling the main
 * looper so posted work has run before the asserts. The board is read back from tile pixel
 * positions: zelle turns a tile's left and top into a cell index using breite as the grid step,
 * and zellen, geordnet, lochZelle and nachbarDesLochs build on it. Stored values are planted or
 * read directly in the preferences, and neuStarten rebuilds the activity to show that they
 * survive.
 */
package de.valmeto.schiebepu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Die Aufgaben des Spiels, so wie ein Spieler sie über MainActivity erreicht. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tests can drive the lifecycle (pause, stop, destroy) and trigger saving; aktivitaet
     * is replaced by every call to starten.
     */
    private ActivityController<MainActivity> steuerung;
    private MainActivity aktivitaet;

    // ---- Was ein Spieler tut ----

    @Test
    public void startZeigtGeordnetesFeldMitHalbdurchsichtigenFarben() throws Exception {
        starten();
        // A 4 * 4 board has 15 tiles, one child view each, in tile order, so child i carries the
        // number i + 1.
        assertEquals(15, feld().getChildCount());
        Set<Integer> farben = new HashSet<>();
        for (int i = 0; i < 15; i++) {
            TextView stein = (TextView) feld().getChildAt(i);
            assertEquals(String.valueOf(i + 1), stein.getText().toString());
            int farbe = ((ColorDrawable) stein.getBackground()).getColor();
            // Every tile background has alpha 0x80, and more than one distinct colour must appear
            // among them.
            assertEquals(0x80, Color.alpha(farbe));
            farben.add(farbe);
        }
        assertTrue(farben.size() > 1);
        // A fresh start shows the solved order, the normal button labels and no record line,
        // because nothing is stored in the preferences yet.
        assertTrue(geordnet());
        assertEquals(wort(R.string.mischen), text(R.id.btnMisch));
        assertEquals(wort(R.string.end), text(R.id.btnEnd));
        assertFalse(sichtbar(R.id.textView3));
        ActivityInfo info = aktivitaet.getPackageManager().getActivityInfo(aktivitaet.getComponentName(), 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, info.screenOrientation);   //das Feld passt nur hochkant
    }

    @Test
    public void langesDrueckenMischtKurzesNicht() throws Exception {
        // In a solved board tile 15 sits next to the hole, so tapping it twice moves it out and
        // back and solves the puzzle again, which shows the message in textView2.
        starten();
        tippen(15);
        tippen(15);                                  //hin und zurück: gelöst
        assertTrue(sichtbar(R.id.textView2));
        // A short press on the shuffle button leaves the board alone; only a press held past the
        // half-second limit shuffles, resets the move count to 0 and hides the solved message.
        druecken(R.id.btnMisch, false);
        assertTrue(geordnet());
        druecken(R.id.btnMisch, true);
        assertFalse(geordnet());
        assertEquals(zuege(0), text(R.id.TextView1));
        assertFalse(sichtbar(R.id.textView2));
    }

    @Test
    public void steinNebenDemLochRutschtUndBleibtDort() {
        starten();
        tippen(15);
        // Tile 15 moves from cell 14 into the empty cell 15, and the counter shows one move.
        assertEquals(15, zelle(15));
        assertEquals(zuege(1), text(R.id.TextView1));
        menue(R.id.action_Anleitung);                //weiterer Layout-Durchgang
        // The layout pass from opening the menu must not snap the moved tile back to its ordered
        // cell.
        assertEquals(15, zelle(15));
    }

    @Test
    public void loesenNachMischenSetztGespeichertenRekord() throws Exception {
        starten();
        ohneZufall();
        // With nextInt always returning 0, the shuffle pushes the hole to cell 12, leaving tiles
        // 13, 14 and 15 one step right of their places, so three taps solve it.
        druecken(R.id.btnMisch, true);               //das Loch wandert ganz nach links unten
        tippen(13);
        tippen(14);
        tippen(15);
        assertTrue(sichtbar(R.id.textView2));
        assertEquals(wort(R.string.neuRek), text(R.id.textView2));
        // Three moves after a shuffle set a record of 3; after a restart it is read back from the
        // preferences and shown again.
        assertEquals(rekord(3), text(R.id.textView3));
        neuStarten();
        assertTrue(sichtbar(R.id.textView3));
        assertEquals(rekord(3), text(R.id.textView3));
    }

    @Test
    public void rekordLoeschenOderBehalten() throws Exception {
        // A stored value of 7 under "Data4" shows as the 4 * 4 record at startup.
        daten().edit().putInt("Data4", 7).commit();
        starten();
        assertTrue(sichtbar(R.id.textView3));
        assertEquals(rekord(7), text(R.id.textView3));
        // The record menu turns the two buttons into a confirm/keep pair. The end button keeps the
        // record and the stored 7, the shuffle button deletes it, and both restore the normal
        // labels.
        menue(R.id.action_Rekord);
        assertEquals(wort(R.string.Rekl), text(R.id.btnMisch));
        assertEquals(wort(R.string.nichtLö), text(R.id.btnEnd));
        druecken(R.id.btnEnd, false);
        assertTrue(sichtbar(R.id.textView3));
        assertEquals(7, daten().getInt("Data4", 0));
        assertEquals(wort(R.string.mischen), text(R.id.btnMisch));
        assertEquals(wort(R.string.end), text(R.id.btnEnd));
        menue(R.id.action_Rekord);
        druecken(R.id.btnMisch, false);
        assertFalse(sichtbar(R.id.textView3));
        assertEquals(wort(R.string.mischen), text(R.id.btnMisch));
        assertEquals(wort(R.string.end), text(R.id.btnEnd));
        neuStarten();
        // After deletion the record stays hidden across a restart, so it was removed from storage
        // as well as from the screen.
        assertFalse(sichtbar(R.id.textView3));
    }

    @Test
    public void anleitungMitErreichbaremOK() throws Exception {
        starten();
        menue(R.id.action_Anleitung);
        assertTrue(sichtbar(R.id.ScrollView));
        assertEquals(wort(R.string.Anleitg), text(R.id.textView4));
        assertEquals(wort(R.string.OK), text(R.id.btnMisch));
        assertFalse(sichtbar(R.id.btnEnd));
        Rect ok = new Rect(), anleitung = new Rect();
        // The OK button must be on screen and outside the visible area of the instructions scroll
        // view; otherwise a long text could cover it.
        assertTrue(aktivitaet.findViewById(R.id.btnMisch).getGlobalVisibleRect(ok));
        aktivitaet.findViewById(R.id.ScrollView).getGlobalVisibleRect(anleitung);
        assertFalse(Rect.intersects(ok, anleitung));
        druecken(R.id.btnMisch, false);
        assertFalse(sichtbar(R.id.ScrollView));
        assertEquals(wort(R.string.mischen), text(R.id.btnMisch));
        assertTrue(sichtbar(R.id.btnEnd));
    }

    @Test
    public void feldgroesseWaehlenUndBehalten() {
        // Preset a 3 * 3 record of 5 under "Data3" so that picking 3 * 3 has something to show.
        daten().edit().putInt("Data3", 5).commit();
        starten();
        menue(R.id.action_Felder);
        DisplayMetrics dm = aktivitaet.getResources().getDisplayMetrics();
        // The size menu offers one button per side length from 3 up to amax, the screen width in
        // dp divided by 60. On a 360 dp wide screen that gives amax 6 and four buttons, 3 * 3 to 6
        // * 6.
        int amax = (int) (dm.widthPixels / dm.density) / 60;
        ViewGroup wahl = aktivitaet.findViewById(R.id.Feldanzahl);
        assertEquals(amax - 2, wahl.getChildCount());
        assertEquals("3 * 3", ((TextView) wahl.getChildAt(0)).getText().toString());
        assertEquals(amax + " * " + amax, ((TextView) wahl.getChildAt(amax - 3)).getText().toString());
        // The first button chooses 3 * 3: eight tiles, ordered, with that size's record; the
        // choice persists across a restart.
        wahl.getChildAt(0).performClick();
        warten();
        assertEquals(8, feld().getChildCount());
        assertTrue(geordnet());
        assertEquals(rekord(5), text(R.id.textView3));
        assertTrue(sichtbar(R.id.textView3));
        neuStarten();
        assertEquals(8, feld().getChildCount());
    }

    @Test
    public void beimVerlassenWirdDasSpielGespeichert() {
        starten();
        tippen(15);
        // Pausing and stopping the activity writes the game to "Zustand4".
        steuerung.pause().stop();
        int s = breite();
        StringBuilder erwartet = new StringBuilder();
        for (int i = 0; i < 14; i++) erwartet.append(i).append(',');
        // The string holds one entry per cell: the tile index, with 16 where the hole is. Then
        // come the hole's left and top in pixels, the move count and the mixed flag. After tapping
        // 15 the hole is at cell 14 (column 2, row 3) and tile index 14 is at cell 15.
        erwartet.append("16,14,").append(2 * s).append(',').append(3 * s).append(",1,false");
        assertEquals(erwartet.toString(), daten().getString("Zustand4", ""));
    }

    @Test
    public void langesDrueckenAufLadenHoltDasSpielGenauZurueck() throws Exception {
        starten();
        // A long press on the end button loads the saved game. With nothing stored, the board
        // stays ordered and the counter stays empty.
        druecken(R.id.btnEnd, true);                 //nichts gespeichert: nichts ändert sich
        assertTrue(geordnet());
        assertEquals("", text(R.id.TextView1));
        druecken(R.id.btnMisch, true);
        int[] gemischt = zellen();
        int nachbar = nachbarDesLochs();
        // One legal move after the shuffle makes the board worth saving; gemischt and gezogen
        // record the positions before and after it.
        tippen(nachbar);
        int[] gezogen = zellen();
        // The restart saves the game on the way down and then shows an ordered board again.
        neuStarten();
        assertTrue(geordnet());
        tippen(15);
        tippen(15);
        assertTrue(sichtbar(R.id.textView2));        //gelöst, die Meldung steht
        druecken(R.id.btnEnd, true);
        // Loading restores every tile cell and the move count, and clears the solved message left
        // from the game before.
        assertArrayEquals(gezogen, zellen());
        assertEquals(zuege(1), text(R.id.TextView1));
        assertFalse(sichtbar(R.id.textView2));       //das geladene Spiel ist nicht gelöst
        // The hole's position is restored too, so tapping the same neighbour reverses the move and
        // gives the shuffled layout back.
        tippen(nachbar);                             //das Loch liegt wieder, wo es war
        assertArrayEquals(gemischt, zellen());
        assertEquals(zuege(2), text(R.id.TextView1));
    }

    // ---- Die Regeln, auf denen sie beruhen ----

    @Test
    public void schraegeUndEntfernteSteineBleibenLiegen() {
        starten();
        // None of these tiles is orthogonally adjacent to the empty cell 15, so each tap is
        // ignored and no move is counted.
        tippen(11);                                  //schräg neben dem Loch
        tippen(14);                                  //zwei Felder links
        tippen(4);                                   //drei Felder darüber
        assertTrue(geordnet());
        assertEquals("", text(R.id.TextView1));
    }

    @Test
    public void mischenLaesstJedenSteinAufEigenemFeldUndLoesbar() throws Exception {
        starten();
        druecken(R.id.btnMisch, true);
        int s = breite();
        int[] zellen = zellen();
        Set<Integer> belegt = new HashSet<>();
        for (int i = 0; i < 15; i++) {
            View stein = feld().getChildAt(i);
            // Every tile lies exactly on the grid step, and no two tiles share a cell.
            assertEquals(0, stein.getLeft() % s);
            assertEquals(0, stein.getTop() % s);
            assertTrue(zellen[i] >= 0 && zellen[i] < 16);
            assertTrue(belegt.add(zellen[i]));
        }
        // Counts pairs of tiles whose cells appear in the reverse order of their numbers.
        int inversionen = 0;                         //Steinnummern in Lesereihenfolge
        for (int i = 0; i < 15; i++)
            for (int j = 0; j < 15; j++)
                if (i > j && zellen[i] < zellen[j]) inversionen++;
        int lochReihe = lochZelle() / 4;
        // With 4 columns a position is solvable when inversions plus the hole's distance from the
        // bottom row is even. Solved: 0 inversions, hole in row 3, (0 + 3 - 3) % 2 = 0. lochReihe
        // is at most 3, so the sum stays non-negative.
        assertEquals(0, (inversionen + 3 - lochReihe) % 2);   //bei 4 Spalten lösbar
    }

    @Test
    public void rekordNurNachMischenUndNurMitWenigerZuegen() throws Exception {
        starten();
        // An unmixed game at 5 moves plus three taps makes 8 moves; it is won but sets no record
        // because it was not shuffled.
        laden(false, 5);
        tippen(13); tippen(14); tippen(15);
        assertEquals(wort(R.string.Glüwu), text(R.id.textView2));
        assertFalse(sichtbar(R.id.textView3));
        assertEquals(0, daten().getInt("Data4", 0));
        // The same position marked as mixed sets the record to 5 + 3 = 8.
        laden(true, 5);
        tippen(13); tippen(14); tippen(15);
        assertEquals(wort(R.string.neuRek), text(R.id.textView2));
        assertEquals(8, daten().getInt("Data4", 0));
        // A record needs strictly fewer moves, so a second 8 leaves the record alone.
        laden(true, 5);                              //gleich viele Züge sind kein Rekord
        tippen(13); tippen(14); tippen(15);
        assertEquals(wort(R.string.Glüwu), text(R.id.textView2));
        assertEquals(8, daten().getInt("Data4", 0));
        // Moving on after a win shows the plain message and keeps the record. The game saved
        // afterwards ends in ",0,false", so the mixed flag is cleared.
        tippen(15); tippen(15);                      //nach dem Sieg zählt kein Rekord mehr
        assertEquals(wort(R.string.Glüwu), text(R.id.textView2));
        assertEquals(8, daten().getInt("Data4", 0));
        assertEquals(rekord(8), text(R.id.textView3));
        steuerung.pause().stop();
        assertTrue(daten().getString("Zustand4", "").endsWith(",0,false"));
    }

    @Test
    public void jedeFeldgroesseHatEigeneSchluessel() throws Exception {
        // A stored 4 * 4 record of 9, with no 3 * 3 record, so switching to 3 * 3 hides the record
        // line.
        daten().edit().putInt("Data4", 9).commit();
        starten();
        druecken(R.id.btnMisch, true);
        tippen(nachbarDesLochs());
        int[] vierer = zellen();
        groesseWaehlen(0);
        assertFalse(sichtbar(R.id.textView3));
        druecken(R.id.btnEnd, true);                 //kein 3 * 3-Spiel gespeichert
        assertTrue(geordnet());
        // In the ordered 3 * 3 board tile 8 is next to the empty last cell, so two taps move it
        // out and back.
        tippen(8);
        tippen(8);                                   //neues Feld: ungemischt, also kein Rekord
        assertEquals(zuege(2), text(R.id.TextView1));
        assertEquals(wort(R.string.Glüwu), text(R.id.textView2));
        // Moves 8 once more so that switching sizes happens from an unsolved 3 * 3 board.
        tippen(8);
        groesseWaehlen(1);
        assertEquals(rekord(9), text(R.id.textView3));
        // Switching back to 4 * 4 shows the record 9 and loads the game stored under the 4 * 4
        // key, with its cells and one move.
        druecken(R.id.btnEnd, true);                 //das 4 * 4-Spiel, nicht das 3 * 3-Spiel
        assertArrayEquals(vierer, zellen());
        assertEquals(zuege(1), text(R.id.TextView1));
        // "Data2" now holds the chosen side 4. "Data3" stays 0 because the 3 * 3 win was not
        // shuffled, and "Data4" keeps 9.
        assertEquals(4, daten().getInt("Data2", 0));
        assertEquals(0, daten().getInt("Data3", 0));
        assertEquals(9, daten().getInt("Data4", 0));
    }

    // ---- Hilfen ----

    private void starten() {
        // setup runs the activity through create, start, resume and visible, so views have sizes
        // before the first assert.
        steuerung = Robolectric.buildActivity(MainActivity.class).setup();
        aktivitaet = steuerung.get();
        warten();
    }

    private void neuStarten() {
        // Destroying first and then building a new activity means anything seen afterwards must
        // come from the shared preferences.
        steuerung.pause().stop().destroy();
        starten();
    }

    private void warten() {
        // Runs every task queued on the main looper, such as layout passes and posted clicks, so
        // asserts see their results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lang heißt länger als eine halbe Sekunde nach System.currentTimeMillis(). */
    private void druecken(int id, boolean lang) throws InterruptedException {
        View knopf = aktivitaet.findViewById(id);
        // Sends down and up directly to the view rather than calling performClick, so the code
        // that times the press sees both events.
        knopf.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A real sleep of 600 ms clears the half-second limit with a margin.
        if (lang) Thread.sleep(600);
        knopf.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        warten();
    }

    private void menue(int id) {
        // Robolectric delivers the menu item to the activity's item handler as if it had been
        // chosen.
        shadowOf(aktivitaet).clickMenuItem(id);
        warten();
    }

    private void groesseWaehlen(int knopf) {
        menue(R.id.action_Felder);
        ((ViewGroup) aktivitaet.findViewById(R.id.Feldanzahl)).getChildAt(knopf).performClick();
        warten();
    }

    private void tippen(int nummer) {
        // Tiles are children in number order, so tile n is child n - 1.
        feld().getChildAt(nummer - 1).performClick();
        warten();
    }

    /** Legt ein 4 * 4-Spiel ab, dem nur noch die Steine 13, 14 und 15 fehlen, und lädt es. */
    private void laden(boolean gemischt, int zug) throws InterruptedException {
        int s = breite();
        StringBuilder wert = new StringBuilder();
        for (int i = 0; i < 12; i++) wert.append(i).append(',');
        // Cells 0 to 11 hold tile indices 0 to 11, cell 12 is the hole at left 0 and top 3 * s,
        // and tiles 13 to 15 sit one cell to the right. Tapping 13, 14 and 15 then solves it in
        // zug + 3 moves.
        wert.append("16,12,13,14,0,").append(3 * s).append(',').append(zug).append(',').append(gemischt);
        daten().edit().putString("Zustand4", wert.toString()).commit();
        // The long press on the end button loads the game just stored.
        druecken(R.id.btnEnd, true);
    }

    /** Mischen zieht das Loch dann immer nach links. */
    private void ohneZufall() throws Exception {
        // Reflection swaps the activity's private random source; it must run after starten because
        // each new activity has its own field.
        Field zufall = MainActivity.class.getDeclaredField("Zufall");
        zufall.setAccessible(true);
        zufall.set(aktivitaet, new Random() {
            @Override
            public int nextInt(int grenze) {
                return 0;
            }
        });
    }

    private SharedPreferences daten() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Daten", Context.MODE_PRIVATE);
    }

    private ViewGroup feld() {
        return aktivitaet.findViewById(R.id.Spielfeld);
    }

    private int seite() {
        // A board of side a has a * a - 1 tiles, so rounding the root of the tile count plus one
        // gives the side: 15 gives 4 and 8 gives 3.
        return (int) Math.round(Math.sqrt(feld().getChildCount() + 1));
    }

    private int breite() {
        // The step between cells is taken as the tile width plus 2 pixels; the grid checks in the
        // shuffle test rely on it.
        return feld().getChildAt(0).getWidth() + 2;
    }

    private int zelle(int nummer) {
        View stein = feld().getChildAt(nummer - 1);
        // Row times side plus column: a tile at left 2 * s and top 3 * s on a 4 * 4 board is in
        // cell 3 * 4 + 2 = 14.
        return stein.getTop() / breite() * seite() + stein.getLeft() / breite();
    }

    private int[] zellen() {
        int[] zellen = new int[feld().getChildCount()];
        for (int i = 0; i < zellen.length; i++) zellen[i] = zelle(i + 1);
        return zellen;
    }

    private boolean geordnet() {
        // Ordered means tile n lies in cell n - 1 for every tile.
        for (int i = 0; i < feld().getChildCount(); i++) if (zelle(i + 1) != i) return false;
        return true;
    }

    private int lochZelle() {
        int summe = 0;
        for (int zelle : zellen()) summe += zelle;
        int a2 = seite() * seite();
        // The cells 0 to a2 - 1 add up to a2 * (a2 - 1) / 2 (120 for 4 * 4), so subtracting the
        // occupied cells leaves the empty one.
        return a2 * (a2 - 1) / 2 - summe;
    }

    private int nachbarDesLochs() {
        int loch = lochZelle(), a = seite();
        for (int i = 0; i < feld().getChildCount(); i++) {
            int zelle = zelle(i + 1);
            // A neighbour lies exactly one row or one column away from the hole (Manhattan
            // distance 1); the lowest-numbered such tile is returned.
            if (Math.abs(zelle / a - loch / a) + Math.abs(zelle % a - loch % a) == 1) return i + 1;
        }
        throw new AssertionError("kein Nachbar");
    }

    private boolean sichtbar(int id) {
        return aktivitaet.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) aktivitaet.findViewById(id)).getText().toString();
    }

    private String wort(int id) {
        return aktivitaet.getString(id);
    }

    private String zuege(int zug) {
        // Formats the move counter text the same way the activity is expected to, so comparisons
        // do not depend on the language.
        return String.format(wort(R.string.Züge), zug);
    }

    private String rekord(int rekord) {
        // Builds the expected record line from the same format resource used for the record
        // display.
        return String.format(wort(R.string.Rekord), rekord);
    }
}
