package com.ibm.snap.ml;

class ClearLocksThread extends Thread {
    private int id = 0;
    ClearLocksThread(int id){
        this.id = id;
    }


    public void run() {
        // Lock files for this id live under /tmp/<id>, so clearLocks must be given the same path
        // that writeLocks and acquireLocks used.
        String path = "/tmp/" + id;
        JniWrapper.clearLocks(path);
    }
}
