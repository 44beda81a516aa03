/*
 * Loads a fixed table of 111 localized strings from a resource, then serves them by index, split
 * into lines, word-wrapped to a font width, or with '%' placeholders filled in. The table and the
 * last valid index are static, so the constructor must run before any getter, and each new
 * instance replaces the table for all users. Wrapping shares the static wrapBuffer, so wrap calls
 * must not run at the same time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

// Поддержка таблицы локализованных строк

public final class StringTable {

    // Загруженные строки
    public static String[] strings;

    // Последний доступный индекс строк
    public static int lastIndex;

    // Конструктор считывает строки из файла ресурсов
    public StringTable(String resourceName) throws IOException{
        // The table size is fixed at 111, matching the count check below.
        strings = new String[111];
        lastIndex = 110;
        InputStream is;

        if((is = getClass().getResourceAsStream(resourceName))==null)
            throw new IOException(resourceName+": File not found");
        DataInputStream stream = new DataInputStream(is);
        String unicode;
        String lengths;
        try{
            // The resource holds two UTF strings in this order: all texts joined together, then
            // one length character per text.
            unicode = stream.readUTF();
            lengths = stream.readUTF();
        }finally{
            stream.close();
        }

        // Число строк
        int stringsCount;
        // A lengths string of any size other than 111 is rejected, so every slot gets filled.
        if((stringsCount=lengths.length())!=111)
            throw new IOException("Wrong string count: "+stringsCount);

        // Интерпретация: каждый символ второй строки задает длину очередной строки
        for(int offset=0,i=0;i<111;i++){
            // Example: lengths chars 3 and 5 over "abchello" give "abc" then "hello"; if the
            // lengths add up to more than the text, substring throws.
            int length = lengths.charAt(i)&0xFFFF;
            strings[i] = unicode.substring(offset,offset+length);
            offset += length;
        }
    }

    // Получить строку по индексу
    public final String getString(int i){
        // Out-of-range indices yield an empty string instead of throwing.
        if(i<0 || i>lastIndex)
            return "";
        else
            return strings[i];
    }

    // Получить серию строк
    public final String[] getStrings(int i,int u){
        // Each index in the run goes through getString, so out-of-range entries become "".
        String[] toReturn = new String[u];
        for(int k=0;k<u;k++)
            toReturn[k] = getString(i+k);
        return toReturn;
    }

    // Получить серию отформатированных строк
    public final String[] getFormattedStrings(int i,int u,Object[] arguments){
        String[] toReturn = new String[u];
        for(int z=0;z<u;z++)
            toReturn[z] = getFormattedString(i+z,arguments);
        return toReturn;
    }

    // Получить массив строк, разделенных символом NL
    public final String[] getLines(int i){
        String str = getString(i);
        int len=0;
        int o=0;
        // Counts newlines plus one, so "a\nb\n" gives 3 lines, the last one empty.
        do
            len++;
        while((o=str.indexOf('\n',o)+1)!=0);

        String[] toReturn = new String[len];
        int offset = 0;
        // All but the last piece end at a newline; the remainder after the final newline becomes
        // the last line.
        for(int k=0;k<len-1;k++){
            int offset2 = str.indexOf('\n',offset);
            toReturn[k] = str.substring(offset,offset2);
            offset = offset2+1;
        }
        toReturn[len-1] = str.substring(offset);
        return toReturn;
    }

    // Буфер переносов
    public static String[] wrapBuffer = new String[50];

    // Функция переносов
    public final String[] wrapText(int i,Font font,int width){
        // Greedy wrap: characters collect into a word that keeps its trailing space, and at a
        // space or newline the word joins the current line unless their combined width exceeds the
        // limit, in which case the line is stored and the word starts a new one.
        String input = getString(i);
        int index = 0;
        String partialWord = "";
        String lastLine = "";

        for(int k=0;k<input.length();){
            char g = input.charAt(k);
            k++;

            if(g!='\n') partialWord+=g;
            if(g==' '||g=='\n'){
                int total = font.stringWidth(partialWord) + font.stringWidth(lastLine);

                if(total>width){
                    wrapBuffer[index] = lastLine; 
                    lastLine = partialWord; 
                    partialWord=""; index++;
                }else{
                    lastLine+=partialWord; 
                    partialWord="";
                }
            }

            // A newline stores the current line even if it is empty, so blank lines are kept.
            if(g=='\n'){
                wrapBuffer[index] = lastLine;
                lastLine = ""; index++;
            }
        }

        // The last word has no trailing space or newline, so it is placed here by the same width
        // test.
        if(font.stringWidth(partialWord) + font.stringWidth(lastLine) > width){
            wrapBuffer[index] = lastLine; index++;
            lastLine = partialWord;
        }else
            lastLine+=partialWord;

        // wrapBuffer holds 50 entries, so text that wraps to more lines throws.
        wrapBuffer[index] = lastLine; index++;
        String toReturn[] = new String[index];
        // Buffer slots are cleared after copying so the shared buffer holds no old strings.
        for(int k=0;k<index;k++){ 
            toReturn[k]=wrapBuffer[k]; 
            wrapBuffer[k]=null;
        }
       
        System.gc();
        return toReturn;
    }

    // Функция переносов отформатированной строки
    public final String[] wrapFormattedText(int i,Object[] args,Font font,int width){
        // Same wrapping as wrapText, applied to the text after placeholder substitution.
        String input = getFormattedString(i,args);
        int index = 0;
        String partialWord = "";
        String lastLine = "";

        for(int k=0;k<input.length();){
            char g = input.charAt(k);
            k++;

            if(g!='\n') partialWord+=g;
            if(g==' '||g=='\n'){
                int total = font.stringWidth(partialWord) + font.stringWidth(lastLine);

                if(total>width){
                    wrapBuffer[index] = lastLine; 
                    lastLine = partialWord; 
                    partialWord=""; index++;
                }else{
                    lastLine+=partialWord; 
                    partialWord="";
                }
            }

            if(g=='\n'){
                wrapBuffer[index] = lastLine;
                lastLine = ""; index++;
            }
        }

        if(font.stringWidth(partialWord) + font.stringWidth(lastLine) > width){
            wrapBuffer[index] = lastLine; 
            lastLine = partialWord;
            index++;
        }else
            lastLine+=partialWord;

        wrapBuffer[index] = lastLine; 
        index++;
        String toReturn[] = new String[index];
        for(int k=0;k<index;k++){ 
            toReturn[k]=wrapBuffer[k]; 
            wrapBuffer[k]=null;
        }
       
        System.gc();
        return toReturn;
    }

    // Получить отформатированную строку
    public final String getFormattedString(int i,Object[] args){
        String input = getString(i);
        return formatString(input,args);
    }

    // Отформатировать строку: '%' заменяется очередным аргументом, "%%" дает '%'
    public final String formatString(String input,Object[] args){
        String toReturn = "";
        int l=input.length();
        int p=0;
        for(int i=0,u=0;i<l;i++){
            // Example: "a%b" with {"X"} gives "aXb"; "100%%" gives "100%" because p is left on the
            // second '%', which is copied later.
            if(input.charAt(i)=='%'){
                i++;
                toReturn+=input.substring(p,i-1);
                p=i;
                if(i>=l||input.charAt(i)!='%'){
                    // Each lone '%', including one at the end, uses the next argument; too few
                    // arguments throw.
                    toReturn+=args[u].toString();
                    u++;
                }
            }
        }
        toReturn+=input.substring(p);
        return toReturn;
    }
}
