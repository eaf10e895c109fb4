' Compares the versions (Bundle-Version in the manifest) of two debugger ui jars:
' wscript.exe Extract.vbs <debugger's jar> <VeB's jar>
' Exits -1 when the first jar can't be read, 3 when the second is missing,
' 0 when they are equal, 2 when the first is newer, 1 when it is older.
Set fs = CreateObject("Scripting.FileSystemObject")
Set args = WScript.Arguments

Function Version(jar)
	Version = ""
	If Not fs.FileExists(jar) Then Exit Function
	tmp = fs.BuildPath(fs.GetSpecialFolder(2), fs.GetTempName)
	fs.CreateFolder tmp
	fs.CopyFile jar, tmp & "\jar.zip"
	Set meta = CreateObject("Shell.Application").NameSpace(tmp & "\jar.zip\META-INF")
	If Not meta Is Nothing Then
		CreateObject("Shell.Application").NameSpace(tmp).CopyHere meta.ParseName("MANIFEST.MF"), 20
		For i = 1 To 50
			If fs.FileExists(tmp & "\MANIFEST.MF") Then Exit For
			WScript.Sleep 100
		Next
		WScript.Sleep 100
		Set f = fs.OpenTextFile(tmp & "\MANIFEST.MF")
		Do Until f.AtEndOfStream
			line = f.ReadLine
			If Left(line, 15) = "Bundle-Version:" Then Version = Trim(Mid(line, 16))
		Loop
		f.Close
	End If
	fs.DeleteFolder tmp, True
End Function

' Compares dotted versions part by part, numbers as numbers: 1 when a is newer, -1 when older, else 0
Function Compare(a, b)
	pa = Split(a, ".") : pb = Split(b, ".")
	Compare = 0
	For i = 0 To 3
		x = "" : y = ""
		If i <= UBound(pa) Then x = pa(i)
		If i <= UBound(pb) Then y = pb(i)
		If IsNumeric(x) And IsNumeric(y) Then
			If CLng(x) > CLng(y) Then Compare = 1 : Exit Function
			If CLng(x) < CLng(y) Then Compare = -1 : Exit Function
		ElseIf x > y Then
			Compare = 1 : Exit Function
		ElseIf x < y Then
			Compare = -1 : Exit Function
		End If
	Next
End Function

mine = Version(args(0))
If mine = "" Then WScript.Quit -1
If Not fs.FileExists(args(1)) Then WScript.Quit 3
Select Case Compare(mine, Version(args(1)))
	Case 0: WScript.Quit 0
	Case 1: WScript.Quit 2
	Case Else: WScript.Quit 1
End Select
