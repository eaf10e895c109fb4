@echo off
rem Registers the debugger's DLLs in the folder %1.
regsvr32 /s "%~1\SymbolManager.dll"
regsvr32 /s "%~1\msdia80.dll"
