package de.valmeto.schiebepu;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Random;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewGroup Spielfeld;
    private ViewGroup Feldanzahl;
    private SharedPreferences speicher;
    private SharedPreferences.Editor editor;
    private Random Zufall = new Random();
    int a =4;  //Anzahl der Zeilen und Spalten
    int a2 = a*a; //Anzahl der Spielfelder
    int amax;           //Maximale Anzahl für a
    float Pbreite;        //Breite des Bildschirmes in DP ( Density Pixel)
    int [] stein;    //Position der Spielsteine, Reihenfolge
    int i;                  //Index für diverse Schleifen
    int Steinbreite;        //Kantenlänge der Spielsteine in Pixel
    int Steinbreite4;        //Kantenlänge der Spielsteine bei 4x4 für die Optionen
    int PosL;              //horizontale Position des Ausgangssteines - nicht sichtbar
    int PosT;               //vertikale Position des Ausgangssteines - nicht sichtbar
    int PosLNeu;            //horizontale Position des verschobenen Steines
    int PosTNeu;            //vertikale Position des verschobenen Steines
    boolean gemischt=false; //Wenn true, kann der Rekord gesetzt werden
    int Zug;                //Zählt die Züge;
    int Rekord=0;           //ist nicht 0, wenn ein Rekord vorhanden ist
    int Modus = 0;          //Ruhemodus 0, Feldauswahl 1, Rekordlöschen 2, Anleitung 3
    String Wert;
    int TextSize;           //Größe des Textes für Beschriftungen
    long Zeit1,Zeit2;       //Zum Unterscheiden kurzer/langer Klick

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        speicher=   getApplicationContext().getSharedPreferences("Daten",MODE_PRIVATE);
        editor =speicher.edit();
        // 0 means no size has been stored yet, and then the default of 4 stays.
        if (speicher.getInt("Data2",0)!=0) {               //gespeichertes a einlesen, wenn vorhanden
            a = speicher.getInt("Data2",100);
            a2=a*a;
            editor.apply();
        }
        Pixel();
        RekordLesen();
        Anfang();
    }
    @Override  //Beim Verlassen wird der Zustand gespeichert.
    public void onStop() {
        super.onStop();
        ZustandSpeichern();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_option, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items act only in mode 0, so a dialog mode is never entered while another is open.
        if (Modus==0) {
            // Handle item selection
            int id = item.getItemId();
            if (id == R.id.action_Rekord) {
                Modus = 2;
                Button Btn = findViewById(R.id.btnMisch);
                Btn.setText(getResources().getString(R.string.Rekl));
                Btn = findViewById(R.id.btnEnd);
                Btn.setText(getResources().getString(R.string.nichtLö));
                return true;
            }
            if (id==R.id.action_Anleitung){
                Anleitung();
                return true;
            }
            if (id==R.id.action_Felder){
                FelderÄndern();
                return true;
            }



        }
        return super.onOptionsItemSelected(item);
    }

    public void Anfang(){              //Startbildschirm
        Spielfeld = findViewById(R.id.Spielfeld);
        anzeigen();   //Anzeige generieren

        // The board starts solved, so the hole is in the bottom right corner.
        PosL=(a-1)*Steinbreite;  //PosL für Feld a-1 an die Ausgangsposition setzen
        PosT=(a-1)*Steinbreite;  //PosT für Feld a-1 an die Ausgangsposition setzen
        // A new board has no moves yet and is not shuffled, so it cannot set a record.
        Zug=0;
        gemischt=false;
    }

    public void Anleitung(){      //Anleitung anzeigen
        Modus=3;               //Nur Anleitung lesen
        ScrollView SCV= findViewById(R.id.ScrollView);
        SCV.setVisibility(ScrollView.VISIBLE);
        SCV.setBackgroundColor(Color.BLACK);
        TextView TV1=findViewById(R.id.textView4);
        TV1.setBackgroundColor(Color.WHITE);
        TV1.setTextColor(Color.BLACK);
        TV1.setTextSize(TextSize-5);
        TV1.setText(getResources().getString(R.string.Anleitg));
        Button Btn= findViewById(R.id.btnMisch);
        Btn.setText(getResources().getString(R.string.OK));
        Btn.setOnClickListener(this);
        Btn= findViewById(R.id.btnEnd);
        Btn.setVisibility(Button.INVISIBLE);

    }

    public void anzeigen(){        //Spielsteine und Buttons anzeigen
        // Child i is placed in cell i and labelled i+1, so child index equals home cell and the
        // last cell stays empty. Text shrinks as a grows: a=4 adds 10 to TextSize.
        for (i=0;i<a2-1;i++) {
            TextView Tv1 = new TextView(this);
            Tv1.setText(String.format(getResources().getString(R.string.d),i+1));
            Tv1.setTextSize(TextSize+(18-a*2));
            Tv1.setOnClickListener(this);
            Tv1.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams sp= new FrameLayout.LayoutParams(Steinbreite-2,Steinbreite-2);
            sp.leftMargin =(i%a)*Steinbreite ;// X
            sp.topMargin=(i/a)*Steinbreite; //Y
            sp.gravity=Gravity.TOP+Gravity.LEFT;
            Spielfeld.addView(Tv1,sp);

        }
        for (i=0;i<a2-1;i++) Spielfeld.getChildAt(i).setBackgroundColor(Zufallsfarbe());

        Button Btn= findViewById(R.id.btnMisch);
        Btn.setTextSize(TextSize);
        Btn.setOnTouchListener(handleTouch);
        Btn.setTransformationMethod(null);     //unterbindet am Display das automatische Großschreiben

        Btn= findViewById(R.id.btnEnd);
        Btn.setTextSize(TextSize);
        Btn.setOnTouchListener(handleTouch);
        Btn.setTransformationMethod(null);       //unterbindet am Display das automatische Großschreiben

        TextView TV1= findViewById(R.id.TextView1);      //Oben
        TextView TV2=findViewById(R.id.textView2);       //WonWon/Rekord
        TextView TV3=findViewById(R.id.textView3);       //Rekord
        TV3.setTextSize(TextSize-8); TV2.setTextSize(TextSize-8);TV1.setTextSize(TextSize-8);
        if (Rekord>0) TV3.setVisibility(TextView.VISIBLE);

    }



    public void FelderÄndern(){   //Spielfeld a ändern
        // Saves first because the new layout replaces the board views that ZustandSpeichern reads.
        ZustandSpeichern();        //Spielstand speichern
        setContentView(R.layout.options);   //Screenumschaltung
        TextView Tv=findViewById(R.id.textView);     //Beschriftung
        Tv.setText(getResources().getString(R.string.vieleFelder));
        Tv.setTextSize(TextSize-8);
        Feldanzahl = findViewById(R.id.Feldanzahl);     //Spielfeld adressieren
        // One button per size from 3 up to amax, four per row. In onClick, the button's child
        // index plus 3 gives the new a.
        for (i=0;i<amax-2;i++) {
            Button Btn = new Button(this);                       //ein Button je möglichem a
            Btn.setText(Integer.toString(i+3)+" * "+Integer.toString(i+3));        //Text auf jedem Button
            Btn.setTextSize(TextSize);                           //Textgröße
            Btn.setOnClickListener(this);                        //Button aktivieren
            Btn.setGravity(Gravity.CENTER);                     //Text mittig im Button
            FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(Steinbreite4 -2, Steinbreite4 -2); //Button-Dimensionen
            sp.leftMargin = (i % 4) * Steinbreite4 ;             //Positionen des Buttons
            sp.topMargin = (i / 4) * Steinbreite4 ;
            sp.gravity = Gravity.TOP + Gravity.LEFT;
            Feldanzahl.addView(Btn, sp);                        //Positionierung im Spielfeld
            Modus=1;
        }
    }



    /**
     * Shuffles by making 1000 random legal moves of the hole, starting from the solved board, so
     * every result can be solved. stein[cell] holds the tile number in that cell, and a2-1 marks
     * the hole. Lochfeld is the hole's cell, starting at a2-1, the bottom right corner.
     */
    public void Mischen() {    //Das Mischen der Steine
        int Lochfeld=a2-1;
        stein = new int[a2]; //Dimensionierung der Rückgabefelder
        for (i = 0; i < a2; i++) {
            stein[i] = i; //Grundbelegung 0,1,...,a2-1
        }
        for (i=0;i<1000;i++)  { //--> verschiebt den Stein 1000-Mal
            switch (Zufall.nextInt(4)) { //generiert eine Zufallszahl 0....3
                case 0:
                    // Each move swaps the hole with a neighbour inside the grid. A move that would
                    // leave the grid is skipped, so some of the 1000 draws change nothing.
                    if(Lochfeld%a>0)   {           //nach links verschieben
                        stein[Lochfeld]=stein[Lochfeld-1];
                        stein[Lochfeld-1]=a2-1;
                        Lochfeld--;
                    } break;
                case 1:
                    if(Lochfeld/a>0)   {           //nach oben verschieben
                        stein[Lochfeld]=stein[Lochfeld-a];
                        stein[Lochfeld-a]=a2-1;
                        Lochfeld-=a;
                    } break;
                case 2:
                    if(Lochfeld%a<a-1)   {           //nach rechts verschieben
                        stein[Lochfeld]=stein[Lochfeld+1];
                        stein[Lochfeld+1]=a2-1;
                        Lochfeld++;
                    } break;
                case 3:
                    if(Lochfeld/a<a-1)   {           //nach unten verschieben
                        stein[Lochfeld]=stein[Lochfeld+a];
                        stein[Lochfeld+a]=a2-1;
                        Lochfeld+=a;
                    } break;
            } //switch Ende
        } //Hauptschleife Ende
        // Only real tiles have a view. The hole's value is a2-1 here and a2 in saved states, and
        // there is no child at that index, so both are skipped.
        for (i=0; i<a2; i++) if (stein[i]<a2-1) Mischenanzeigen(i);  //Anzeige
        Zug =0;
        TextView Tv=findViewById(R.id.TextView1);
        Tv.setText(String.format(getResources().getString(R.string.Züge),Zug));   //Anzeige der Züge
        // Converts the hole's cell to pixels. Example: a=4, Lochfeld=6 gives column 2, row 1, so
        // PosL=2*Steinbreite and PosT=Steinbreite.
        PosL=(Lochfeld%a)*Steinbreite;
        PosT=(Lochfeld/a)*Steinbreite;      //Leer-Feld an die richtige Stelle setzen
        TextView TV2=findViewById(R.id.textView2);  //WonWon löschen
        TV2.setVisibility(TextView.INVISIBLE);
        gemischt=true;  //Ab jetzt ist der Rekord gültig
    }

    public void Mischenanzeigen(int i){       //Darstellung des verschobenen Steines
        TextView Spielstein= (TextView) Spielfeld.getChildAt(stein[i]);    //Identifiziert den Stein
        Spielstein.setLeft((i%a)*Steinbreite);     //x1,y1 Koordinaten des TextViews ändern
        Spielstein.setTop((i/a)*Steinbreite);
        Spielstein.setRight((i%a)*Steinbreite+Steinbreite-2);     //x2,y2 Koordinaten des TextViews ändern
        Spielstein.setBottom((i/a)*Steinbreite+Steinbreite-2);
    }

    public void onClick(View view)    //Beides, Spielsteine verschieben und Spielfeld a ändern
    {
        if(Modus==1) {  //Auswahl des Spielfeldes
            a = Feldanzahl.indexOfChild(view)+3;       //neuer Wert für a
            a2 = a*a;
            setContentView(R.layout.activity_main);         //Bild zurückschalten
            // Steinbreite depends on a and the layout was just replaced, so sizes and the
            // Spielfeld reference must be rebuilt before the board is drawn.
            Pixel();                                            //Steinbreite neu berechnen
            RekordLesen();
            Anfang();
            Modus = 0;
            // Board sizes start at 3, so the key "Data2" for a never coincides with a record key
            // "Data"+a.
            editor.putInt("Data2",a); //gewähltes a abspeichern
            editor.commit();
        } else {
            int i = Spielfeld.indexOfChild(view);  //gewählter Stein

            TextView Spielstein = (TextView) Spielfeld.getChildAt(i);    //Identifiziert den Stein
            PosLNeu = Spielstein.getLeft();                    //Hol die Koordinaten des Steines
            PosTNeu = Spielstein.getTop();
            // A tile moves only if it shares a column with the hole and sits exactly one row away,
            // or shares a row and sits one column away. A diagonal tile or one further away is
            // ignored.
            if ((PosL == PosLNeu && Math.abs(PosT - PosTNeu) == Steinbreite) || (PosT == PosTNeu && Math.abs(PosL - PosLNeu) == Steinbreite)) {   //Nachbar des Loches?
                Spielstein.setLeft(PosL);
                Spielstein.setTop(PosT);

                //Neue Koord. vom Stein zuweisen
                Spielstein.setRight(PosL + Steinbreite - 2);
                Spielstein.setBottom(PosT + Steinbreite - 2);
                // The tile takes the hole's coordinates and the hole takes the tile's old ones.
                // PosL/PosT must stay in step with the views, or the next neighbour test and
                // ZuendeTest go wrong.
                PosT = PosTNeu;
                PosL = PosLNeu;                                                  //neue Koord. vom Loch zuweisen
                Zug ++;
                TextView Tv=findViewById(R.id.TextView1);
                Tv.setText(String.format(getResources().getString(R.string.Züge),Zug));   //Anzeige für Zug
                ZuendeTest();                                                    //nach dem Verschieben den Zustand des Spieles messen
            }
        }
    }

    public void Pixel() {
        // Breite des Bildschirms ermitteln
        final float density = getResources().getDisplayMetrics().density;
        Pbreite = getResources().getDisplayMetrics().widthPixels / density; //Breite des Bildschirmes in dp
        int Spielfeldbreite = getResources().getDisplayMetrics().widthPixels-16;    //Breite in Pixel
        // Integer division. Example: a width of 1080 px gives 1064/4 = 266 px per tile at a=4.
        Steinbreite = Spielfeldbreite / a;
        Steinbreite4 = Spielfeldbreite/4;       //Breite bei 4 Feldern für OptionMenu
        // Example: density 2.75 on 1080 px gives about 392.7 dp. The square root is about 19.8,
        // floored to 19, times 1.3 gives 24.7, cast to 24.
        TextSize=(int) (Math.floor(Math.sqrt(Pbreite))*1.3);       //Textgröße wird berechnet
        // The cast applies before the division. Example: 392/60 = 6, so the size choices run from
        // 3*3 to 6*6.
        amax = (int) Pbreite/60;        //größtmögliches Feld

    }

    public void RekordLöschen(){     //Rekord löschen
        Rekord=0;
        RekordSpeichern();
        TextView TV3=findViewById(R.id.textView3);    //Speicherort für Rekord
        TV3.setVisibility(TextView.INVISIBLE);    //Rekord nicht sichtbar
    }

    public void RekordLesen(){   //Rekord beim Programmstart oder bei Feldänderung: Rekord suchen und wenn vorhanden - anzeigen
        Rekord=0;
        String Schlüssel="Data"+Integer.toString(a);
        // A record of 0 means none is stored for this board size.
        if (speicher.getInt(Schlüssel,0)!=0) {
            Rekord =speicher.getInt(Schlüssel,100);         //Rekord vorhanden?
        }
        TextView TV3=findViewById(R.id.textView3);    //Speicherort für Rekord
        if (Rekord>0) {
            TV3.setText(String.format(getResources().getString(R.string.Rekord),Rekord));
        } else {

            TV3.setText("");}
    }

    public void RekordSpeichern() {        //Rekord, wenn gefunden, abspeichern
        String Schlüssel="Data"+Integer.toString(a);
        editor.putInt(Schlüssel,Rekord);
        editor.commit();
    }

    public void ZuendeTest(){       //nach jedem Verschieben Test des Spieles
        if (PosL==(a-1)*Steinbreite && PosT==(a-1)*Steinbreite){    //ist Loch rechts unten, Spiel beenden oder nicht?
            // The loop breaks at the first tile out of place, so i reaches a2-1 only when every
            // tile is in its home cell.
            for (i=0; i<a2-1;i++) if (!SteinAmPlatz(i)) break;
            if (i==a2-1){

                TextView TV2=findViewById(R.id.textView2);
                TV2.setText(getResources().getString(R.string.Glüwu));    //Gewonnen, bitte nochmals
                TV2.setVisibility(TextView.VISIBLE);
                // A record counts only after a shuffle or a loaded shuffled state. Resetting
                // gemischt and Zug below means further moves cannot set a record until the next
                // shuffle.
                if ((Zug<Rekord || Rekord==0) && gemischt){    //Wenn gemischt und Neurekord, speichern
                    Rekord=Zug;
                    TV2.setText(getResources().getString(R.string.neuRek));
                    TextView TV3=findViewById(R.id.textView3);    //Speicherort für Rekord
                    TV3.setText(String.format(getResources().getString(R.string.Rekord),Rekord));    //Rekord anzeigen
                    TV3.setVisibility(TextView.VISIBLE);
                    RekordSpeichern();
                }
                gemischt=false;
                Zug=0;
            }
        }
    }
    public boolean SteinAmPlatz(int i) { //darf nur aufgerufen werden, wenn das Loch rechts unt ist; jedem Stein die richtige Position zugeordnet?
        TextView Spielstein= (TextView) Spielfeld.getChildAt(i);
        return (Spielstein.getLeft()==(i%a)*Steinbreite && Spielstein.getTop()==(i/a)*Steinbreite);
    }

    public int Zufallsfarbe(){              //generiert für die Views eine zufällige Farbe
        // 256^3 = 16777216, and -128*16777216 gives alpha 0x80 with zero colour. The random
        // fraction adds the RGB part, so every tile is half transparent. Example: 0.5 gives
        // 0x80800000.
        return (int) (-128*Math.pow(256,3)+Zufall.nextFloat()*Math.pow(256,3));
    }

    private View.OnTouchListener handleTouch = new View.OnTouchListener() {     //diese Event-Methode unterscheidet kurzen und langen Klick
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()){
                case MotionEvent.ACTION_UP:
                    // A press over 500 ms in mode 0 is a long press: btnEnd loads the saved state
                    // and btnMisch shuffles. Any other press only leaves the instructions (mode 3)
                    // or the record dialog (mode 2).
                    Zeit2 = System.currentTimeMillis();  //wenn länger als eine halbe Sekunde
                    if ((Zeit2-Zeit1)>500 && Modus==0){
                        if(v.getId()==R.id.btnEnd) ZustandLaden();
                        else Mischen();
                    }
                    else {
                        Button Btn = findViewById(R.id.btnEnd);
                        if (Modus == 3) {
                            ScrollView SCV = findViewById(R.id.ScrollView);
                            SCV.setVisibility(ScrollView.INVISIBLE);
                            Modus = 0;
                            Btn = findViewById(R.id.btnMisch);
                            Btn.setText(getResources().getString(R.string.mischen));
                            Btn = findViewById(R.id.btnEnd);
                            Btn.setVisibility(Button.VISIBLE);
                        }
                        if (Modus == 2) {
                            // In mode 2, only btnMisch deletes the record. btnEnd just restores
                            // the labels.
                            if (v.getId() == R.id.btnMisch) RekordLöschen();
                            Btn = findViewById(R.id.btnMisch);
                            Btn.setText(getResources().getString(R.string.mischen));
                            Btn = findViewById(R.id.btnEnd);
                            Btn.setText(getResources().getString(R.string.end));
                            Modus = 0;
                        }
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    Zeit1 = System.currentTimeMillis();

            }
            // Returning true keeps the gesture, so ACTION_UP arrives after ACTION_DOWN. Otherwise
            // Zeit1 would have no matching end time.
            return true;
        }
    };


    public void ZustandLaden() {            //Gespeicherten Spielstand laden
        String Schlüssel = "Zustand"+Integer.toString(a);
        Wert="";
        if (!speicher.getString(Schlüssel,"").equals("")) {        //ist der Zustand vorhanden?
            Wert = speicher.getString(Schlüssel,"");
            stein=new int[a2];
            if (Wert.length()>0) {      //echt oder weg?
                for (i = 0; i < a2; i++) {   //die Reihenfolge in stein[] wiederherstellen
                    // Reads exactly a2 comma-terminated values. The rest of the string is then the
                    // hole position, the move count and the flag.
                    stein[i] = Integer.parseInt(Wert.substring(0, Wert.indexOf(",")));
                    Wert = Wert.substring(Wert.indexOf(",") + 1);
                }
                for (i=0; i<a2; i++) if (stein[i]<a2-1) Mischenanzeigen(i);  //Anzeige die Steine an die richtige Position
                PosL=Integer.parseInt(Wert.substring(0,Wert.indexOf(",")));  //Lochposition einlesen
                Wert=Wert.substring(Wert.indexOf(",")+1);
                PosT=Integer.parseInt(Wert.substring(0,Wert.indexOf(",")));  //Lochposition einlesen
                Wert=Wert.substring(Wert.indexOf(",")+1);
                Zug=Integer.parseInt(Wert.substring(0,Wert.indexOf(",")));  //nächster Wert Züge
                Wert=Wert.substring(Wert.indexOf(",")+1);
                // The last field has no comma after it, so the remaining text is taken whole.
                gemischt = Boolean.valueOf(Wert);
                TextView Tv=findViewById(R.id.TextView1);
                Tv.setText(String.format(getResources().getString(R.string.Züge),Zug));   //Anzeige für Zug
                TextView TV2=findViewById(R.id.textView2);  //WonWon löschen
                TV2.setVisibility(TextView.INVISIBLE);
                }

            }
        }



    public void ZustandSpeichern(){
        stein=new int[a2];
        for (i=0; i<a2; i++) stein[i]=a2;    //a2 markiert eine freie Position
        for (i=0; i<a2-1; i++) { //jetzt ist Stein[i]=0... [a2-2] belegt;
            TextView Spielstein = (TextView) Spielfeld.getChildAt(i);
            // top=row*Steinbreite and left=col*Steinbreite, so this gives row*a+col. Example: a=4,
            // Steinbreite=266, left 532, top 266 gives (1064+532)/266 = 6. The hole's cell keeps
            // the value a2.
            stein[(Spielstein.getTop()*a+Spielstein.getLeft())/Steinbreite]=i; //Zuordnung an freie Position
        }

        String Wert="";      //DATENTYP Sting verwenden
        // Format: a2 cell values, each followed by a comma, then PosL, PosT and Zug, each followed
        // by a comma, then gemischt with no trailing comma. ZustandLaden depends on this exact
        // order.
        for(i=0; i<a2; i++){Wert = Wert+(Integer.toString(stein[i]))+",";}
        Wert=Wert+(Integer.toString(PosL))+","+(Integer.toString(PosT))+","+(Integer.toString(Zug))+","+(Boolean.toString(gemischt));
        // States are stored per board size, so loading never mixes a different a.
        String Schlüssel = "Zustand"+Integer.toString(a);
        editor.putString(Schlüssel,Wert);
        editor.commit();   //hier wird es abgespeichert
    }
}
