/*
 * Plain holder of four strings (OS, version, app name, link), each empty unless set through the
 * four-argument constructor.
 */
package com.welvolia.inhouseads;

class DataInterractElementInfo{
        public String OS = "";
        public String version = "";
        public String appName = "";
        public String link = "";
        public DataInterractElementInfo(){}
        public DataInterractElementInfo(String os, String ver, String name, String lnk){
            OS = os;
            version = ver;
            appName = name;
            link = lnk;
        }
    }
