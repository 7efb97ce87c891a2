/*
 * Turns server enum values and service orders into display strings. The two enum mappers pick
 * entries from string-array resources by position, so each array's order must match the case order
 * here; both return an empty string for null or an unlisted constant. The two order formatters
 * match each order against the service list cached in Settings by id, and join the matching names,
 * each followed by a comma and a space.
 */
package ru.quarorel.carwasheradministration.util;

import android.content.Context;

import java.util.List;

import ru.quarorel.carwasheradministration.R;
import ru.quarorel.carwasheradministration.settings.Settings;
import ru.washermobile.Common;

public class Resources {

    public static String getCarType(Common.CarType car, Context context){
        String result;
        // Null returns early because a switch on a null enum reference throws
        // NullPointerException.
        if(car == null) return "";
        switch (car){
            case PASSENGERA :
                result = context.getResources().getStringArray(R.array.array_car_type)[0];
                break;
            case PASSENGERC :
                result = context.getResources().getStringArray(R.array.array_car_type)[1];
                break;
            case PASSENGERD :
                result = context.getResources().getStringArray(R.array.array_car_type)[2];
                break;
            case PASSENGERE :
                result = context.getResources().getStringArray(R.array.array_car_type)[3];
                break;
            case CROSSOVER :
                // For example, CROSSOVER reads element 4, the fifth entry of array_car_type; the
                // array needs at least seven entries for MINIBUS to resolve.
                result = context.getResources().getStringArray(R.array.array_car_type)[4];
                break;
            case OFFROAD :
                result = context.getResources().getStringArray(R.array.array_car_type)[5];
                break;
            case MINIBUS :
                result = context.getResources().getStringArray(R.array.array_car_type)[6];
                break;
            default :
                result = "";
        }
        return result;
    }

    public static String getDiscR(Common.DiscRadius discRadius, Context context){
        String result;
        if(discRadius == null) return "";
        switch (discRadius){
            case R13 :
                // Each branch appends a double-quote character to the array entry; for example,
                // R16 yields element 3 followed by the quote.
                result = context.getResources().getStringArray(R.array.array_disk_r)[0]+"\"";
                break;
            case R14 :
                result = context.getResources().getStringArray(R.array.array_disk_r)[1]+"\"";
                break;
            case R15 :
            result = context.getResources().getStringArray(R.array.array_disk_r)[2]+"\"";
                break;
            case R16 :
                result = context.getResources().getStringArray(R.array.array_disk_r)[3]+"\"";
                break;
            case R17 :
                result = context.getResources().getStringArray(R.array.array_disk_r)[4]+"\"";
                break;
            case R18 :
                result = context.getResources().getStringArray(R.array.array_disk_r)[5]+"\"";
                break;
            case R19 :
                result = context.getResources().getStringArray(R.array.array_disk_r)[6]+"\"";
                break;
            case R20 :
                result = context.getResources().getStringArray(R.array.array_disk_r)[7]+"\"";
                break;
            case R21 :
                result = context.getResources().getStringArray(R.array.array_disk_r)[8]+"\"";
                break;
            case R22 :
                result = context.getResources().getStringArray(R.array.array_disk_r)[9]+"\"";
                break;
            default :
                result = "";
        }
        return result;
    }

    public static String getWash(List<Common.ServiceOrder> orders){
        String service = "";
        // With no cached service list the result is an empty string; otherwise every order is
        // compared with every service.
        if(Settings.getService()!=null){
            for (int i = 0; i < orders.size(); i++){
                // Each match appends the service name plus ", ", so two matched orders give "A, B,
                // " with a trailing separator; duplicate ids in either list repeat the name.
                for (int j = 0; j < Settings.getService().size(); j++)
                    if(Settings.getService().get(j).getId() == orders.get(i).getId()) service += Settings.getService().get(j).getName() + ", ";
            }
        }
        return service;
    }

    public static String getWeel(List<Common.ServiceOrder> orders){
        String service = "";
        if(Settings.getService()!=null){
            for (int i = 0; i < orders.size(); i++){
                // Matches the same way as getWash but adds the ordered amount; for example, a
                // matched service named Wash with amount 4 adds "Wash X4, ".
                for (int j = 0; j < Settings.getService().size(); j++)
                    if(Settings.getService().get(j).getId() == orders.get(i).getId()) service += Settings.getService().get(j).getName() + " X"+orders.get(i).getAmount() + ", ";
            }
        }
        return service;
    }
}
